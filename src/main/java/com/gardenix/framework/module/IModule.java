package com.gardenix.framework.module;

/**
 * 可由ModuleLoader创建的模块。页面(IPage)都是模块，ModuleLoader.instantiateModule返回的对象须实现此接口。
 */
public interface IModule {
}
