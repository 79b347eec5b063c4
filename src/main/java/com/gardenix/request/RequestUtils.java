/*
 * Builds the app's server calls as static methods. Most of them fill an org.json JSONObject with
 * named fields, usually the logged-in user id, location id and access token read from Configure
 * plus the caller's arguments. The method then passes that object to the inherited request method
 * together with an endpoint constant, the caller's OnResponseListener and a Gson TypeToken naming
 * the Result<X> bean the answer is read into. List calls share one paging form: two ints joined by
 * a comma. Several endpoints serve many actions, told apart by an operate field. getAdList handles
 * its own answer, and getStoryList works out its bean type from the listener.
 */
package com.gardenix.request;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardenix.common.adv.AdvConfigure;
import com.gardenix.common.adv.AdvInfo;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.request.bean.AdvData;
import com.gardenix.request.bean.AlbumsListData;
import com.gardenix.request.bean.ArData;
import com.gardenix.request.bean.AnswerDetailData;
import com.gardenix.request.bean.AnswerListData;
import com.gardenix.request.bean.BalanceData;
import com.gardenix.request.bean.BountyAnswerData;
import com.gardenix.request.bean.BountyData;
import com.gardenix.request.bean.BountyInfo;
import com.gardenix.request.bean.CloudSpaceData;
import com.gardenix.request.bean.CommentListData;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.ConsultData;
import com.gardenix.request.bean.ConsultDetailData;
import com.gardenix.request.bean.ConsultListData;
import com.gardenix.request.bean.CustomizeData;
import com.gardenix.request.bean.CustomizeListData;
import com.gardenix.request.bean.FollowListData;
import com.gardenix.request.bean.ForzenListData;
import com.gardenix.request.bean.GroupListData;
import com.gardenix.request.bean.GroupMemberData;
import com.gardenix.request.bean.HomeListData;
import com.gardenix.request.bean.HomeUserListData;
import com.gardenix.request.bean.LearnStateBean;
import com.gardenix.request.bean.LoginData;
import com.gardenix.request.bean.MeetingListInfo;
import com.gardenix.request.bean.MeetingOpData;
import com.gardenix.request.bean.MeettingHomeData;
import com.gardenix.request.bean.MemberListData;
import com.gardenix.request.bean.MettingInfoData;
import com.gardenix.request.bean.NeedsData;
import com.gardenix.request.bean.NoteListInfo;
import com.gardenix.request.bean.PayResultData;
import com.gardenix.request.bean.ProfessionalsListData;
import com.gardenix.request.bean.RecommendData;
import com.gardenix.request.bean.RecommendStarData;
import com.gardenix.request.bean.ReportReasonData;
import com.gardenix.request.bean.ResourceData;
import com.gardenix.request.bean.ResourceDetailData;
import com.gardenix.request.bean.Result;
import com.gardenix.request.bean.SearchHotData;
import com.gardenix.request.bean.SearchUserData;
import com.gardenix.request.bean.SendNotePageInfo;
import com.gardenix.request.bean.ShowCaseHomeData;
import com.gardenix.request.bean.SquareData;
import com.gardenix.request.bean.StortTellingData;
import com.gardenix.request.bean.TaskDetailInfo;
import com.gardenix.request.bean.TaskMapInfo;
import com.gardenix.request.bean.TradeData;
import com.gardenix.request.bean.TrendsListData;
import com.gardenix.request.bean.UserAppraiseData;
import com.gardenix.request.bean.UserCenterData;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is a static constant or a static method, and the
 * unqualified request calls resolve to the overloads RequestCommon provides.
 */
public class RequestUtils extends RequestCommon{

    /**
     * Endpoint constants, grouped by server area; several of them are shared by more than one
     * method below, which then differ only in the fields they send, most often in the operate
     * value.
     */
    public static final String URL_LOGIN = "https://share-api.service.example/common/login.php";
    public static final String URL_REGISTER = "https://share-api.service.example/common/register.php";
    public static final String URL_WX_LOGIN_HTTPS = "https://share-api.service.example/common/wx_reg.php";
    public static final String URL_IM_TOKEN = "https://share-api.service.example/common/get_chat_access.php";
    public static final String URL_SEND_CODE = "https://share-api.service.example/common/send_code.php";
    public static final String URL_RESET_PASSWORD = "https://share-api.service.example/common/reset.php";
    public static final String URL_REFRESH_TOKEN_HTTPS = "https://share-api.service.example/common/token.php";

    public static final String URL_RESOURCE_LIST = "https://share-api.service.example/service/resource_list.php";
    public static final String URL_UPLOAD_ACCESS = "https://share-api.service.example/common/get_upload_access.php";
    public static final String URL_SEND_SERVER_RESOURCE = "https://share-api.service.example/service/resource_send_multiple.php";
    public static final String URL_SEARCH_RECORD = "https://share-api.service.example/service/search_hotspot.php";
    public static final String URL_SEARCH_RESOURCE = "https://share-api.service.example/service/search_creations.php";
    public static final String URL_SEND_RESOURCE = "https://share-api.service.example/service/resource_send.php";
    public static final String URL_BROWSE_RESOURCE = "https://share-api.service.example/service/resource_info.php";
    public static final String URL_GROUP_HISTORY_MSG = "https://share-api.service.example/user/meeting_group_history.php";
    public static final String URL_GROUP_MENBER_DATA = "https://share-api.service.example/service/meeting_group_members.php";
    public static final String URL_SEARCH_USER = "https://share-api.service.example/service/search_user.php";
    public static final String URL_GROUP_MENBER_NUM = "https://share-api.service.example/service/meeting_group_active.php";
    public static final String URL_LATEST_FILE = "https://share-api.service.example/service/exhibitor_list.php";
    public static final String URL_GROUP_LIST_DATA = "https://share-api.service.example/service/meeting_group_list.php";
    public static final String URL_GROUP_DATA = "https://share-api.service.example/service/meeting_group_info.php";
    public static final String URL_SHARE_METTING_SEARCH = "https://share-api.service.example/service/meeting_search.php";
    public static final String URL_REPORT = "https://share-api.service.example/service/feedback_report.php";
    public static final String URL_ABOUT_CONSULT = "http://topic.service.example/?topic_id=2389&hide_top_bar=1";
    public static final String URL_GROUP_OPERATE = "https://share-api.service.example/service/meeting_group_operate.php";
    public static final String URL_REPORT_REASON = "https://share-api.service.example/service/feedback_report_reason.php";

    // 交易
    public static final String URL_TRADE_BUY_LIST = "https://share-api.service.example/trade/trade_buy_list.php";
    public static final String URL_TRADE_SELL_LIST = "https://share-api.service.example/trade/trade_sell_list.php";
    public static final String URL_BUY_RESOURCE = "https://share-api.service.example/trade/resource_purchasing.php";
    public static final String URL_TRADE_OPERATE = "https://share-api.service.example/trade/trade_operate.php";
    public static final String URL_ACCEPTANCE_RESOURCE = "https://share-api.service.example/trade/resource_acceptance.php";
    public static final String URL_PAY_CHAT = "https://share-api.service.example/trade/trade_chat.php";
    public static final String URL_FORZEN_LIST = "https://share-api.service.example/trade/trade_frozen_list.php";
    public static final String URL_NEEDS_LIST = "https://share-api.service.example/trade/trade_demand_list.php";
    public static final String URL_POST_NEEDS = "https://share-api.service.example/trade/trade_demand_input.php";
    public static final String URL_SUBMIT_TRADE_COMMENT = "https://share-api.service.example/trade/trade_appraise.php";
    public static final String URL_REPLY_CONSULT = "https://share-api.service.example/trade/personal_reply.php";
    public static final String URL_CREATE_CONSULT= "https://share-api.service.example/trade/personal_service.php";

    //资源库
    public static final String URL_ALBUMS_LIST = "https://share-api.service.example/albums/albums_list.php";
    public static final String URL_ALBUMS_OPERATE = "https://share-api.service.example/albums/albums_operate.php";
    public static final String URL_ALBUM_RESOURCES_LIST = "https://share-api.service.example/albums/creations_list.php";
    public static final String URL_RESOURCE_OPERATE = "https://share-api.service.example/albums/creations_operate.php";
    public static final String URL_RESOURCE_DETAIL = "https://share-api.service.example/albums/creations_info.php";
    public static final String URL_RESOURCE_COMMENT_LIST = "https://share-api.service.example/albums/creations_appraise.php";
    public static final String URL_SUBMIT_RESOURCE_COMMENT = "https://share-api.service.example/albums/creations_appraise_add.php";
    public static final String URL_PROFESSIONALS_TREASURE_LIST = "https://share-api.service.example/albums/treasure_list.php";
    public static final String URL_CHECK_RESOURCE = "https://share-api.service.example/common/get_resource_lib_info.php";
    public static final String URL_CLOUD_SPACE = "https://share-api.service.example/common/get_space_info.php";
    public static final String URL_STORY_LIST = "https://share-api.service.example/albums/story_list.php";
    public static final String URL_SHOWCASE_HOMEPAGE = "https://share-api.service.example/albums/showcase_index.php";

    //首页
    public static final String URL_HOME_FOLLOW_TRENDS = "https://share-api.service.example/common/homepage_interest.php";
    public static final String URL_HOMEPAGE_TYPE_USER = "https://share-api.service.example/user/user_type_recommend.php";
    public static final String URL_HOMEPAGE_USER = "https://share-api.service.example/common/homepage_user.php";
    public static final String URL_RECOMMEND_STAR_LIST = "https://share-api.service.example/user/user_recommend.php";
    public static final String URL_HOME_HOT = "https://share-api.service.example/common/homepage_trends.php";

    //个人中心
    public static final String URL_MINE_CENTER = "https://share-api.service.example/user/user_index.php";
    public static final String URL_EDIT_MINE_CENTER = "https://share-api.service.example/user/user_profile_edit.php";
    public static final String URL_GET_USERINFO = "https://share-api.service.example/user/user_list.php";
    public static final String URL_SEARCH_FANS = "https://share-api.service.example/user/fans_search.php";
    public static final String URL_TRENDS_LIST = "https://share-api.service.example/user/trends_list.php";
    public static final String URL_TRENDS_DETAIL = "https://share-api.service.example/user/trends_detail.php";
    public static final String URL_FOLLOW_LIST = "https://share-api.service.example/user/follow_list.php";
    public static final String URL_FOLLOW_OPERATE = "https://share-api.service.example/user/follow_operate.php";
    public static final String URL_USER_CENTER_APPRAISE = "https://share-api.service.example/user/appraise_list.php";
    public static final String URL_FAVOR_LIST = "https://share-api.service.example/user/favor_list.php";
    public static final String URL_SUBMIT_TRENDS = "https://share-api.service.example/user/trends_add.php";
    public static final String URL_FANS_LIST = "https://share-api.service.example/user/fans_list.php";
    public static final String URL_USER_MEETING_LIST = "https://share-api.service.example/user/meeting_list.php";
    public static final String URL_JOIN_MEETING_LIST = "https://share-api.service.example/user/meeting_join_list.php";
    public static final String URL_MANAGE_MEETING_LIST = "https://share-api.service.example/user/meeting_manager_list.php";
    public static final String URL_TRENDS_OPERATE = "https://share-api.service.example/user/trends_operate.php";
    public static final String URL_TRENDS_COMMENT_LIST = "https://share-api.service.example/user/trends_appraise.php";
    public static final String URL_TRENDS_COMMENT = "https://share-api.service.example/user/trends_appraise_add.php";
    public static final String URL_TEST_POINT = "https://share-api.service.example/user/user_point_operate.php";
    public static final String URL_HISTORY_MSG_LIST = "https://share-api.service.example/user/message_history_list.php";
    public static final String URL_CHAT_HISTORY_MSG = "https://share-api.service.example/user/message_history.php";
    public static final String URL_CLEAR_HISTORY_MSG = "https://share-api.service.example/user/history_operate.php";

    // 定制
    public static final String URL_CUSTOMIZE_LIST = "https://share-api.service.example/service/tailor_list.php";
    public static final String URL_CUSTOMIZE_OPERATE = "https://share-api.service.example/service/tailor_operate.php";
    public static final String URL_CREATE_CUSTOMIZE = "https://share-api.service.example/service/tailor_edit.php";
    public static final String URL_CUSTOMIZE_DETAIL = "https://share-api.service.example/service/tailor_info.php";
    public static final String URL_CHECK_BALANCE = "https://share-api.service.example/service/tailor_edit_setting.php";

    //媒体中心
    public static final String URL_CONSULT_DETAIL = "https://share-api.service.example/service/personal_info.php";
    public static final String URL_CONSULT_LIST = "https://share-api.service.example/user/personal_list.php";

    //广场
    public static final String URL_SQUARE_SEARCH = "https://share-api.service.example/search/search_index.php";
    public static final String URL_RECOMMEND_LIST = "https://share-api.service.example/search/powerful_man.php";
    public static final String URL_BOUNTY_INFO = "https://share-api.service.example/search/bounty_info.php";
    public static final String URL_BOUNTY_LIST = "https://share-api.service.example/search/bounty_list.php";
    public static final String URL_ANSWER_LIST = "https://share-api.service.example/search/answer_list.php";
    public static final String URL_ANSWER_COMMENT = "https://share-api.service.example/search/answer_appraise_add.php";
    public static final String URL_ANSWER_COMMENT_LIST = "https://share-api.service.example/search/answer_appraise.php";
    public static final String URL_ANSWER_BOUNTY ="https://share-api.service.example/search/bounty_answer_attend.php";
    public static final String URL_ANSWER_DETAIL = "https://share-api.service.example/search/answer_info.php";
    public static final String URL_BOUNTY_ANSWER_LIST = "https://share-api.service.example/search/bounty_answer_list.php";
    public static final String URL_BOUNTY_OPERATE = "https://share-api.service.example/search/bounty_operate.php";
    public static final String URL_JOIN_FUNDING = "https://share-api.service.example/search/bounty_funding_add.php";
    public static final String URL_BOUNTY_EDIT = "https://share-api.service.example/search/bounty_edit.php";
    public static final String URL_BOUNTY_ANSWER_OPERATE = "https://share-api.service.example/search/bounty_answer_operate.php";
    public static final String URL_SUBMIT_BOUNTY = "https://share-api.service.example/search/bounty_publish.php";
    public static final String URL_SQUARE_BOUNTY = "https://share-api.service.example/search/bounty_index.php";


    // share meeting  分享会
    public static final String URL_SHARE_METTING_HOMEPAGE = "https://share-api.service.example/common/homepage_index.php";
    public static final String URL_SHARE_METTING_INFO = "https://share-api.service.example/service/meeting_info.php";
    public static final String URL_SHARE_METTING_OPERATE = "https://share-api.service.example/service/meeting_operate.php";
    public static final String URL_SHARE_METTING_APPLY = "https://share-api.service.example/service/meeting_apply.php";

    //广告
    public static final String URL_AD_LIST = "https://share-api.service.example/common/spread.php";

    //学习状态
    public static final String URL_LEARNING_STATE = "https://share-api.service.example/user/learning_state.php";

    //笔记本
    public static final String URL_NOTEBOOK_LIST = "https://share-api.service.example/notebook/book_list.php";
    public static final String URL_NOTEBOOK_WORKS = "https://share-api.service.example/notebook/task_map.php";
    public static final String URL_TASK_DETAIL = "https://share-api.service.example/notebook/task_info.php";
    public static final String URL_TASK_TAG_LIST = "https://share-api.service.example/notebook/task_tag_list.php";
    public static final String URL_SEND_NOTE_WORKS = "https://share-api.service.example/notebook/works_publish.php";

    //AR
    public static final String URL_AR_LIST = "https://share-api.service.example/common/ar_list.php";


    /**
     * 获取广告列表
     */
    public static void getAdList() {
        // Sends an empty body, with no user or location id, and handles the answer itself instead
        // of taking a listener from the caller, so the result only reaches the app through
        // AdvConfigure.
        request(URL_AD_LIST, new JSONObject(), new OnResponseListener<AdvData>() {

            @Override
            public void onResponse(AdvData info, String s, int code) {
                // With no data or no ads array the stored ad list is left as it was, so a failed
                // request keeps the previously set ads; an empty array does reach setAdvInfos and
                // clears them.
                if(info != null && info.ads != null){
                    ArrayList<AdvInfo> list = new ArrayList<>();
                    for (AdvData.AdvItem item : info.ads) {
                        AdvInfo advInfo = new AdvInfo();
                        // time_start and time_end must be decimal number strings; Long.parseLong
                        // throws NumberFormatException on anything else, which stops the loop
                        // before setAdvInfos is reached.
                        advInfo.timeStart = Long.parseLong(item.time_start);
                        advInfo.timeEnd = Long.parseLong(item.time_end);
                        // The server's location string becomes the AdvInfo key, and image and url
                        // become the picture source and the click target.
                        advInfo.key = item.location;
                        advInfo.id = item.id;
                        advInfo.srcUrl = item.image;
                        advInfo.clickUrl = item.url;

                        list.add(advInfo);
                    }
                    // Replaces the whole ad set with this answer's list in one call rather than
                    // merging with what was stored before.
                    AdvConfigure.setAdvInfos(list);
                }
            }
            // Left empty, so progress states of this request are not shown anywhere.
            @Override
            public void onRequestStateChange(RequestContoller.RequestState state) {

            }

            // Left empty: a cached copy of the ad answer is never applied, only the live network
            // answer updates AdvConfigure.
            @Override
            public void onCacheCallback(AdvData info) {

            }
        }, new TypeToken<Result<AdvData>>() {});
    }

    /**
     * Sends identity and password as given; any checks on their form are left to the caller and
     * the server.
     */
    public static void login(String identity, String password, OnResponseListener<LoginData> listener){
        JSONObject param = new JSONObject();
        try {
            param.put("identity", identity);
            param.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSONException from put is only printed and the request still goes out, carrying
        // whichever fields were set before the failure.
        request(URL_LOGIN, param , listener, new TypeToken<Result<LoginData>>(){});
    }

    //微信登陆
    public static void loginByWx(String code, OnResponseListener<LoginData> listener){
        JSONObject param = new JSONObject();
        try {
            // The code argument is sent as it is, with no user id, since no login exists yet at
            // this point.
            param.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_WX_LOGIN_HTTPS, param , listener, new TypeToken<Result<LoginData>>(){});
    }

    /**
     * Registration carries the identity, password and the verification code obtained through
     * getVerityCode.
     */
    public static void register(String identity, String password, String code, OnResponseListener<LoginData> listener){
        JSONObject param = new JSONObject();
        try {
            param.put("identity", identity);
            param.put("password", password);
            param.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_REGISTER, param , listener, new TypeToken<Result<LoginData>>(){});
    }

    public static void getVerityCode(String phone, boolean forgot, OnResponseListener<LoginData> listener){
        JSONObject param = new JSONObject();
        try {
            param.put("phone", phone);
            // operate is "reset" for the forgot-password flow and an empty string for a normal
            // code request, so one endpoint serves both cases.
            param.put("operate", forgot? "reset": "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_SEND_CODE, param , listener, new TypeToken<Result<LoginData>>(){});
    }

    public static void resetPassword(String phone, String password, String code, OnResponseListener<LoginData> listener){
        JSONObject param = new JSONObject();
        try {
            // Sends the stored login uid alongside the phone, so on a logged-out device this field
            // carries whatever Configure returns then.
            param.put("user_id", Configure.getLoginUid());
            param.put("identity", phone);
            param.put("password", password);
            param.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_RESET_PASSWORD, param , listener, new TypeToken<Result<LoginData>>(){});
    }


    //获取笔会首页列表
    public static void getMettingHomeList(int page, int step, String showType, String classifyType, String statusType, OnResponseListener<MeettingHomeData> listener){
        // The three type arguments are sent as given under show_type, classify_type and
        // status_type; a null one drops its key.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("show_type", showType);
            param.put("classify_type", classifyType);
            param.put("status_type", statusType);
            // Paging goes up as one string, page then step; for example page 0 and step 20 become
            // "0,20".
            param.put("limit", page + "," + step);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_SHARE_METTING_HOMEPAGE, param, listener, new TypeToken<Result<MeettingHomeData>>() {
        });
    }
    //活动详情
    public static void getMettingInfo(String share_id, String combo_id, boolean isPay, OnResponseListener<MettingInfoData> listener){
        JSONObject param = new JSONObject();
        try {
            // pay_return is sent only when isPay is true; otherwise the key is absent rather than
            // "0".
            if(isPay){
                param.put("pay_return", "1");
            }
            param.put("share_id", share_id);
            param.put("combo_id", combo_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_SHARE_METTING_INFO, param, listener, new TypeToken<Result<MettingInfoData>>() {
        });
    }

    //活动操作
    public static void mettingOperate(String share_id, String combo_id, String operate, OnResponseListener<MeetingOpData> listener){
        JSONObject param = new JSONObject();
        try {
            param.put("share_id", share_id);
            param.put("combo_id", combo_id);
            param.put("operate", operate);
            // Every operation through this method sends a buy_num of "1"; there is no way to ask
            // for a larger quantity here.
            param.put("buy_num", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_SHARE_METTING_OPERATE, param, listener, new TypeToken<Result<MeetingOpData>>() {
        });
    }

    //关闭活动
    public static void closeMettingOperate(String share_id, String group_id, OnResponseListener<Common> listener){
        // Posts to the same operate endpoint as mettingOperate, but with operate fixed to "close",
        // the user id and a group id in place of the combo id.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("share_id", share_id);
            param.put("group_id", group_id);
            param.put("operate", "close");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_SHARE_METTING_OPERATE, param, listener, new TypeToken<Result<Common>>() {
        });
    }

    //申请参加活动
    public static void applyMetting(String name, String phone, String remark, String content, OnResponseListener<Common> listener){
        JSONObject param = new JSONObject();
        try {
            // The remark argument goes up under the contact key and the name under nickname; the
            // server field names differ from the parameter names.
            param.put("contact", remark);
            param.put("nickname", name);
            param.put("phone", phone);
            param.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_SHARE_METTING_APPLY, param, listener, new TypeToken<Result<Common>>() {
        });
    }

    public static void getOpint(OnResponseListener<Common> listener){
        // Here request sits inside the try, so a JSONException skips the request and the listener
        // is never called; methods that call request after the catch send a partial body instead.
        try {
            JSONObject param = new JSONObject();
            param.put("user_id", Configure.getLoginUid());
            param.put("point", "30000");
            request(URL_TEST_POINT, param, listener, new TypeToken<Result<Common>>() {
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * @param resourceType 资源类型
     */
    public static void getLatestFile(String resourceType, int page, int step, OnResponseListener<ResourceData> listener){
        // Filters by resourceType and pages with page and step; the location id comes from
        // Configure.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("resource_type", resourceType);
            param.put("location_id", Configure.getLocationId());
            param.put("limit", page + "," + step);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_LATEST_FILE, param, listener, new TypeToken<Result<ResourceData>>() {});
    }

    /**
     * type selects which set of report reasons the server returns, matching the type later sent to
     * report.
     */
    public static void getReportReason(String type, OnResponseListener<ReportReasonData> listener){
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_REPORT_REASON, param , listener, new TypeToken<Result<ReportReasonData>>(){});
    }

    public static void report(String detailId, String type, String reason, String description, OnResponseListener<Common> listener){
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("detail_id", detailId);
            param.put("type", type);
            param.put("reason", reason);
            // The user's free text goes up under content, while reason carries the chosen reason
            // value.
            param.put("content", description);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_REPORT, param , listener, new TypeToken<Result<Common>>(){});
    }

    /**
     * Carries the access token as well as the user and location ids; the whole body and the call
     * are inside one try.
     */
    public static void acceptanceResource(String resource_id, OnResponseListener<Common> listener) {
        try {
            JSONObject object = new JSONObject();
            object.put("user_id", Configure.getLoginUid());
            object.put("location_id", Configure.getLocationId());
            object.put("resource_id", resource_id);
            object.put("access_token", Configure.getLoginToken());

            request(URL_ACCEPTANCE_RESOURCE, object, listener, new TypeToken<Result<Common>>(){});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages a group's message history inside a time window; start_time and end_time are sent as
     * the caller's strings, unparsed.
     */
    public static void getGroupChatHistoryFromServer(String group_id, boolean is_forward, String start_time, String end_time,
                                                    int page, int step, OnResponseListener<Common> listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("group_id", group_id);
            param.put("start_time", start_time);
            param.put("end_time", end_time);
            param.put("limit", page + "," + step);
            // The direction flag goes up as "1" or "0", not as a JSON boolean.
            param.put("is_forward", is_forward? "1":"0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(URL_GROUP_HISTORY_MSG, param, listener, new TypeToken<Result<Common>>() {});
    }
    /**
     * Same body shape as the group history call, with receiver_id naming the other side of a
     * one-to-one chat in place of group_id.
     */
    public static void getChatHistoryFromServer(String receiver_id, boolean is_forward, String start_time, String end_time,
                                               int page, int step, OnResponseListener<Common> listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("receiver_id", receiver_id);
            param.put("start_time", start_time);
            param.put("end_time", end_time);
            param.put("limit", page + "," + step);
            param.put("is_forward", is_forward? "1":"0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(URL_CHAT_HISTORY_MSG, param, listener, new TypeToken<Result<Common>>() {});
    }

    /**
     * Asks for the logged-in user's own center data; loadUserCenterInfo posts to the same endpoint
     * for another user.
     */
    public static void loadMineData(OnResponseListener<UserCenterData> listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("access_token", Configure.getLoginToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(URL_MINE_CENTER, param, listener, new TypeToken<Result<UserCenterData>>() {
        });
    }


    /**
     * limit_start and limit_step are joined into the usual "start,step" paging string.
     */
    public static void loadNeedsListData(int limit_start,int limit_step, OnResponseListener<NeedsData> listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
            param.put("access_token", Configure.getLoginToken());
            param.put("limit", limit_start + "," + limit_step);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(URL_NEEDS_LIST, param, listener, new TypeToken<Result<NeedsData>>(){});
    }

    /**
     * One of several calls to the shared resource operate endpoint; the operate value "delete"
     * decides the action there.
     */
    public static void deleteResource(String resource_id, OnResponseListener<Common> listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("access_token", Configure.getLoginToken());
            param.put("operate", "delete");
            param.put("resource_id", resource_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_RESOURCE_OPERATE, param, listener, new TypeToken<Result<Common>>() {});

    }

    /**
     * The new album id goes up under album_id together with operate "move".
     */
    public static void moveResource(String resource_id, String new_album_id, OnResponseListener<Common> listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("access_token", Configure.getLoginToken());
            param.put("operate", "move");
            param.put("resource_id", resource_id);
            param.put("album_id", new_album_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_RESOURCE_OPERATE, param, listener, new TypeToken<Result<Common>>() {});

    }

    //收藏作品
    public static void favorResource(String resource_id, boolean is_favor, OnResponseListener<Common> listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("access_token", Configure.getLoginToken());
            // The boolean picks between the two operate values "favor" and "unfavor" on the shared
            // endpoint.
            param.put("operate", is_favor? "favor": "unfavor");
            param.put("resource_id", resource_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_RESOURCE_OPERATE, param, listener, new TypeToken<Result<Common>>() {});

    }

    //添加资源
    public static void addResource(ResourceInfo resourceInfo, OnResponseListener<Common> listener) {
        // Adds a resource through the shared operate endpoint; resourceInfo must be non-null,
        // since its fields are read directly.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("access_token", Configure.getLoginToken());
            param.put("operate", "add");
            param.put("title", resourceInfo.title);
            // The price field of ResourceInfo is sent under the coins key here, while editResource
            // sends price under price.
            param.put("coins", resourceInfo.price);
            param.put("album_id", resourceInfo.albumId);
            param.put("resource_type", resourceInfo.resourceType);
            // Sets resource_url to the first URL or to "" when the list is null or empty.
            param.put("resource_url", resourceInfo.resourceUrls != null && resourceInfo.resourceUrls.size() > 0 ?resourceInfo.resourceUrls.get(0): "");
            if(resourceInfo.resourceUrls != null && resourceInfo.resourceUrls.size() > 0){
                Gson gson = new Gson();
                // Whenever the list has an entry, this put replaces the string set just above, so
                // the key ends as a JSON array of every URL; for example a two-URL list goes up as
                // a two-element array.
                param.put("resource_url", new JSONArray(gson.toJson(resourceInfo.resourceUrls)));
            }
            param.put("resource_thumb", resourceInfo.resourceThumb);
            param.put("image", resourceInfo.image);
            param.put("resource_key", resourceInfo.key);
            param.put("preview_range", resourceInfo.previewRange);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_RESOURCE_OPERATE, param, listener, new TypeToken<Result<Common>>() {});

    }

    //查看作品详情
    public static void getResourceDetail(String resource_id,String snapshot_id, OnResponseListener<ResourceDetailData> listener) {
        // snapshot_id is sent as given; a null value drops the key.
        try {
            JSONObject param = new JSONObject();
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
            param.put("resource_id", resource_id);
            param.put("snapshot_id", snapshot_id);
            param.put("access_token", Configure.getLoginToken());
            request(URL_RESOURCE_DETAIL, param, listener, new TypeToken<Result<ResourceDetailData>>(){});

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns a single ResourceData.Resource bean, unlike the list calls that return ResourceData.
     */
    public static void browseResource(String resource_id, OnResponseListener<ResourceData.Resource> listener) {
        try {
            JSONObject param = new JSONObject();
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
            param.put("resource_id", resource_id);
            param.put("access_token", Configure.getLoginToken());

            request(URL_BROWSE_RESOURCE, param, listener, new TypeToken<Result<ResourceData.Resource>>(){});

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //编辑作品
    public static void editResource(ResourceData.Resource resourceInfo, OnResponseListener<Common> listener) {
        // Reads every field from a ResourceData.Resource, so the argument must be non-null.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("access_token", Configure.getLoginToken());
            param.put("operate", "edit");
            param.put("resource_id",  resourceInfo.resource_id);
            param.put("title", resourceInfo.title);
            param.put("price", resourceInfo.price);
            param.put("image", resourceInfo.image);
            param.put("album_id", resourceInfo.album_id);
            param.put("resource_level", resourceInfo.resource_level);
            param.put("resource_thumb", resourceInfo.resource_thumb);
            // resource_image is filled from the same image field as the image key, so both keys
            // carry one value.
            param.put("resource_image", resourceInfo.image);

            // description is expected to hold JSON array text; it is parsed so that it goes up as
            // a real array and not as a quoted string.
            if(!TextUtils.isEmpty(resourceInfo.description)){
                try {
                    JSONArray jsonArray = new JSONArray(resourceInfo.description);

                    param.put("description", jsonArray);
                } catch (Exception e) {
                    // Text that does not parse as a JSON array is replaced by an empty string
                    // instead of failing the whole edit.
                    param.put("description", "");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_RESOURCE_OPERATE, param, listener, new TypeToken<Result<Common>>() {});

    }

    //点赞
    public static void likeTrends(String feed_id, OnResponseListener<Common> listener){
        // Sends no access token, unlike deleteTrends on the same endpoint.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("feed_id", feed_id);
            param.put("operate", "like");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_TRENDS_OPERATE, param , listener, new TypeToken<Result<Common>>(){});
    }

    //删除动态
    public static void deleteTrends(String feed_id, OnResponseListener<Common> listener){
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("feed_id", feed_id);
            param.put("operate", "delete");
            // Deleting adds the access token, which liking leaves out.
            param.put("access_token", Configure.getLoginToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_TRENDS_OPERATE, param , listener, new TypeToken<Result<Common>>(){});
    }
    //获取资源列表
    public static void loadResourceList(int page, int limit, String watch, OnResponseListener<ResourceData> listener) {
        // The watch argument is sent as resource_type.
        try {
            JSONObject param = new JSONObject();
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
            param.put("resource_type", watch);
            param.put("limit", page + "," + limit);
            param.put("access_token", Configure.getLoginToken());

            request(URL_RESOURCE_LIST, param, listener, new TypeToken<Result<ResourceData>>() {
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //发送已上传的作品
    public static void sendServerResource(ResourceInfo resourceInfo, OnResponseListener<ResourceData.Resource> listener){
        // Sends an already uploaded resource, named by resourceId, to a receiver or a group.
        try {
            JSONObject param = new JSONObject();
            // With a null resourceInfo no field is set, yet the request below still goes out with
            // an empty body.
            if(resourceInfo != null){
                param.put("user_id", Configure.getLoginUid());
                param.put("location_id", Configure.getLocationId());
                param.put("receive_id", resourceInfo.receiveId);
                param.put("receive_type", resourceInfo.receiveType);
                param.put("to_group", resourceInfo.toGroup);
                param.put("resource_id", resourceInfo.resourceId);
                param.put("price", resourceInfo.price);
                param.put("preview_start", resourceInfo.previewStartTime);
                param.put("preview_end", resourceInfo.previewEndTime);
                param.put("resource_expire", resourceInfo.resourceExpire);
                param.put("custom_id", resourceInfo.customizeID);
                param.put("access_token", Configure.getLoginToken());
                param.put("resource_level", resourceInfo.resourceLevel);
                // Same parsing as in editResource: JSON array text is sent as an array, other text
                // as "", and a null or empty description leaves the key out.
                if(!TextUtils.isEmpty(resourceInfo.description)){
                    try {
                        JSONArray jsonArray = new JSONArray(resourceInfo.description);

                        param.put("description", jsonArray);
                    } catch (Exception e) {
                        param.put("description", "");
                    }
                }
            }

            request(URL_SEND_SERVER_RESOURCE, param, listener, new TypeToken<Result<ResourceData.Resource>>() {
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //发送作品
    public static void sendResource(ResourceInfo resourceInfo, OnResponseListener<ResourceData.Resource> listener){
        // Posts a resource described by its URLs to one user named by receiveId under to_user_id.
        try {
            // With a null resourceInfo nothing is sent and the listener is never called, unlike
            // sendServerResource.
            if(resourceInfo != null){
                JSONObject param = new JSONObject();
                param.put("user_id", Configure.getLoginUid());
                param.put("location_id", Configure.getLocationId());
                param.put("to_user_id", resourceInfo.receiveId);
                param.put("resource_type", resourceInfo.resourceType);
                param.put("price", resourceInfo.price);
                param.put("resource_url", resourceInfo.resourceUrls != null && resourceInfo.resourceUrls.size() > 0 ? resourceInfo.resourceUrls.get(0): "");
                if(resourceInfo.resourceUrls != null && resourceInfo.resourceUrls.size() > 0){
                    Gson gson = new Gson();
                    // Same overwrite as in addResource: a non-empty URL list ends as a JSON array,
                    // a missing or empty one as "".
                    param.put("resource_url", new JSONArray(gson.toJson(resourceInfo.resourceUrls)));
                }
                param.put("resource_thumb", resourceInfo.resourceThumbUrl);
                param.put("image", resourceInfo.imageUrl);
                param.put("resource_key", resourceInfo.key);
                // description is put as the raw string here, not parsed into an array as
                // sendServerResource does.
                param.put("description", resourceInfo.description);
                param.put("resource_expire", resourceInfo.resourceExpire);
                param.put("access_token", Configure.getLoginToken());
                request(URL_SEND_RESOURCE, param, listener, new TypeToken<Result<ResourceData.Resource>>() {
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //搜索作品
    public static void searchResource(String search, int limit, int step, OnResponseListener<ResourceData> listener){
        // Despite its name, limit is the start of the paging pair and step its size.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("keywords", search);
            param.put("location_id", Configure.getLocationId());
            param.put("limit", limit + "," + step);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_SEARCH_RESOURCE, param , listener, new TypeToken<Result<ResourceData>>(){});
    }
    //获取热门搜索
    public static void getHotSearch(OnResponseListener<SearchHotData> listener){
        // Carries only the user id; no paging or location is sent.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_SEARCH_RECORD, param , listener, new TypeToken<Result<SearchHotData>>(){});
    }
    //搜索用户
    public static void searchUser(String search, int limit, int step, OnResponseListener<SearchUserData> listener){
        // Same key set as searchResource, posted to the user search endpoint instead.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("keywords", search);
            param.put("location_id", Configure.getLocationId());
            param.put("limit", limit + "," + step);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_SEARCH_USER, param , listener, new TypeToken<Result<SearchUserData>>(){});
    }

    /**
     * Pages the members of one group; the answer is read as MemberListData.
     */
    public static void getGroupMemberData(String group_id, int page, int step, OnResponseListener<MemberListData> listener){
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("group_id", group_id);
            param.put("limit", page+","+step);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_GROUP_MENBER_DATA, param , listener, new TypeToken<Result<MemberListData>>(){});
    }

    /**
     * 获取群成员数
     *
     * @param group_id
     * @param share_id
     * @param listener
     */
    public static void getGroupMemberNum(String group_id, String share_id, OnResponseListener<GroupMemberData> listener) {
        // Sends both a group id and a share id under the given keys.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("group_id", group_id);
            param.put("share_id", share_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_GROUP_MENBER_NUM, param, listener, new TypeToken<Result<GroupMemberData>>() {
        });
    }

    /**
     * The answer is read straight into the nested GroupListData.GroupData bean, one group and not
     * a list.
     */
    public static void getGroupData(String group_id, OnResponseListener<GroupListData.GroupData> listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("group_id", group_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_GROUP_DATA, param, listener, new TypeToken<Result<GroupListData.GroupData>>() {
        });
    }


    /**
     * Posts to the same endpoint as loadMineData, but without the access token and with target_id
     * sent under buyer_id.
     */
    public static void loadUserCenterInfo(OnResponseListener<UserCenterData> onResponseListener, String target_id) {
        try {
            JSONObject param = new JSONObject();
            param.put("user_id", Configure.getLoginUid());
            param.put("buyer_id", target_id);
            request(URL_MINE_CENTER, param, onResponseListener, new TypeToken<Result<UserCenterData>>() {
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //关注
    public static void followOperate(String follow_id, boolean isFollow, OnResponseListener<Common> listener){
        // follow_id may hold one id or several joined by commas, as followOperates builds it.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("target_id", follow_id);
            param.put("operate", isFollow? "follow": "unfollow");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_FOLLOW_OPERATE, param , listener, new TypeToken<Result<Common>>(){});
    }

    /**
     * follow_ids must not be null; an empty list sends an empty target_id string.
     */
    public static void followOperates(List<String> follow_ids, boolean isFollow, OnResponseListener<Common> listener){
        StringBuffer follow_id = new StringBuffer();
        for (int i = 0; i < follow_ids.size(); i++) {
            follow_id.append(follow_ids.get(i));
            // A comma follows every id but the last; for example ids 7, 9 and 12 become "7,9,12",
            // and a single id gets no comma.
            if(follow_ids.size() > 1 && i != follow_ids.size() - 1) follow_id.append(",");
        }
        // Delegates to followOperate, so the list form and the single form share one request path.
        followOperate(follow_id.toString(), isFollow, listener);
    }

    //作品点评提交
    public static void submitWorksComment(String review, String resource_id, String score, OnResponseListener<Common> listener) {
        // Sends no user id or access token, and posts an appraise operation with a rating to the
        // shared resource operate endpoint.
        JSONObject param = new JSONObject();
        try {
            param.put("content", review);
            param.put("resource_id", resource_id);
            param.put("rating", score);
            param.put("operate", "appraise");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_RESOURCE_OPERATE, param, listener, new TypeToken<Result<Common>>() {
        });
    }

    //获取作品评论列表
    public static void getResourceCommentList(String resource_id, int offset, int step, OnResponseListener<CommentListData> listener){
        // Pages a resource's comments by offset and step.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("resource_id", resource_id);
            param.put("location_id", Configure.getLocationId());
            param.put("limit", offset + ","+ step);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_RESOURCE_COMMENT_LIST, param , listener, new TypeToken<Result<CommentListData>>(){});
    }
    //获取动态评论列表
    public static void getTrendsCommentList(String feed_id, int offset, int step, OnResponseListener<CommentListData> listener){
        // Pages the comments of one feed item; no location id is sent here.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("feed_id", feed_id);
            param.put("limit", offset + ","+ step);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_TRENDS_COMMENT_LIST, param , listener, new TypeToken<Result<CommentListData>>(){});
    }


    //评论动态
    public static void commentTrends(String id, String comment, OnResponseListener<Common> listener){
        // id names the feed item, sent under feed_id.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("feed_id", id);
            param.put("content", comment);
            param.put("access_token", Configure.getLoginToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_TRENDS_COMMENT, param, listener, new TypeToken<Result<Common>>() {});
    }

    //提交作品评论
    public static void submitResourceComment(String review, String resource_id, OnResponseListener<Common> listener) {
        // Posts a plain text comment to its own endpoint, without a rating, unlike
        // submitWorksComment.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("content", review);
            param.put("resource_id", resource_id);
            param.put("access_token", Configure.getLoginToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_SUBMIT_RESOURCE_COMMENT, param, listener, new TypeToken<Result<Common>>() {});
    }


    //获取推荐达人
    public static void getRecommendStarData(int offset, int limit , OnResponseListener<RecommendStarData> listener){
        // The offset and limit form the usual paging pair.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("limit", offset + ","+ limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_RECOMMEND_STAR_LIST, param , listener, new TypeToken<Result<RecommendStarData>>(){});
    }
    //获取推荐顽主
    public static void getRecommendData(int offset, int limit , OnResponseListener<RecommendData> listener){
        // Delegates with a null category, which drops type_id from the body.
        getRecommendData(null, offset, limit, listener);
    }
    //获取推荐顽主
    public static void getRecommendData(String categoryId, int offset, int limit , OnResponseListener<RecommendData> listener){
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            // When categoryId is null the type_id key is omitted.
            param.put("type_id", categoryId);
            param.put("limit", offset + ","+ limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_HOMEPAGE_TYPE_USER, param , listener, new TypeToken<Result<RecommendData>>(){});
    }
    //获取首页用户
    public static void getHomePageUser(int offset, int limit , OnResponseListener<HomeUserListData> listener){
        // Same user id and paging fields as the other homepage lists.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("limit", offset + ","+ limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_HOMEPAGE_USER, param , listener, new TypeToken<Result<HomeUserListData>>(){});
    }
    //获取首页资源列表
    public static void getHomeResourceList(int offset, int limit , OnResponseListener<HomeListData> listener){
        // Sends the same endpoint and fields as getHotTrendsList, so the two calls ask the server
        // for the same data.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("limit", offset + ","+ limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_HOME_HOT, param , listener, new TypeToken<Result<HomeListData>>(){});
    }
    //获取热门动态
    public static void getHotTrendsList(int offset, int limit , OnResponseListener<HomeListData> listener){
        // Identical request to getHomeResourceList; both read the answer as HomeListData.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("limit", offset + ","+ limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_HOME_HOT, param , listener, new TypeToken<Result<HomeListData>>(){});
    }
    //获取关注动态列表
    public static void getFollowTrendsList(int offset, int limit , OnResponseListener<HomeListData> listener){
        // Identical request to getHomeFollowList: same endpoint, same fields.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("limit", offset + ","+ limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_HOME_FOLLOW_TRENDS, param , listener, new TypeToken<Result<HomeListData>>(){});
    }

    //获取关注动态列表
    public static void getHomeFollowList(int offset, int limit , OnResponseListener<HomeListData> listener){
        // Same body and endpoint as getFollowTrendsList.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("limit", offset + ","+ limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_HOME_FOLLOW_TRENDS, param , listener, new TypeToken<Result<HomeListData>>(){});
    }

    //获取用户评论列表
    public static void getUserAppraise(String target_id, int offset, int step, OnResponseListener<UserAppraiseData> listener){
        // The target user goes up under buyer_id, the key the user center endpoints use for the
        // viewed user.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("access_token", Configure.getLoginToken());
            param.put("buyer_id", target_id);
            param.put("limit", offset + ","+ step);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_USER_CENTER_APPRAISE, param , listener, new TypeToken<Result<UserAppraiseData>>(){});
    }

    /**
     * Carries user, location and access token with the resource to buy; the answer is a
     * PayResultData.
     */
    public static void buyResource(String resource_id, String coupon_id, OnResponseListener<PayResultData> listener){
        try {
            JSONObject param = new JSONObject();
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
            param.put("resource_id", resource_id);
            // The coupon_id argument is sent under the snapshot_id key.
            param.put("snapshot_id", coupon_id);
            param.put("access_token", Configure.getLoginToken());

            request(URL_BUY_RESOURCE, param, listener, new TypeToken<Result<PayResultData>>(){});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //编辑个人信息
    public static void editMineInfo(String nickname, String introduce, String user_thumb, String charge, OnResponseListener<Common> listener) {
        // All four profile fields are sent each time; passing null for one drops its key from the
        // body.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("nickname", nickname);
            param.put("charge", charge);
            param.put("introduce", introduce);
            param.put("access_token", Configure.getLoginToken());
            // The thumbnail URL goes up under user_icon.
            param.put("user_icon", user_thumb);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_EDIT_MINE_CENTER, param, listener, new TypeToken<Result<Common>>() {});

    }

    //卖出交易
    public static void getSellTradeList(int offset, int limit, OnResponseListener<TradeData> listener){
        // Delegates with null order type and status, which drops both keys and so asks for the
        // unfiltered sell list.
        getSellTradeList(offset, limit, null, null, listener);
    }
    public static void getSellTradeList(int offset, int limit, String order_type, String order_status, OnResponseListener<TradeData> listener){
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
            param.put("access_token", Configure.getLoginToken());
            // A null order_status or order_type removes its key, since JSONObject.put with a null
            // value removes the mapping.
            param.put("order_status", order_status);
            param.put("order_type", order_type);
            param.put("limit", offset + ","+ limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_TRADE_SELL_LIST, param , listener, new TypeToken<Result<TradeData>>(){});
    }
    /**
     * Delegates to the four-argument overload whose filter strings come first, unlike the sell
     * overload where they follow the paging ints.
     */
    public static void getBuyTradeList(int offset, int limit, OnResponseListener<TradeData> listener){
        getBuyTradeList(null, null, offset, limit, listener);
    }
    /**
     * Pages the frozen trade list with the same id and token fields as the trade lists.
     */
    public static void getForzenList(int offset, int limit, OnResponseListener<ForzenListData> listener){
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
            param.put("access_token", Configure.getLoginToken());
            param.put("limit", offset + ","+ limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_FORZEN_LIST, param , listener, new TypeToken<Result<ForzenListData>>(){});
    }
    //买家交易
    public static void getBuyTradeList(String order_type, String order_status, int offset, int limit, OnResponseListener<TradeData> listener){
        // Same fields as getSellTradeList, sent to the buy list endpoint; null filters leave their
        // keys out.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
            param.put("access_token", Configure.getLoginToken());
            param.put("order_status", order_status);
            param.put("order_type", order_type);
            param.put("limit", offset + ","+ limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_TRADE_BUY_LIST, param , listener, new TypeToken<Result<TradeData>>(){});
    }
    /**
     * Buy list of one tab: tab_key is the order status the tab shows, creation_id narrows it to
     * one resource. Null values are left out of the request.
     */
    public static void getBuyTradeList(String tab_key, String creation_id, String order_type, int offset, int limit, OnResponseListener<TradeData> listener){
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
            param.put("access_token", Configure.getLoginToken());
            param.put("order_status", tab_key);
            // creation_id narrows the list to one resource; the other keys match the four-argument
            // overload.
            param.put("creation_id", creation_id);
            param.put("order_type", order_type);
            param.put("limit", offset + ","+ limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_TRADE_BUY_LIST, param , listener, new TypeToken<Result<TradeData>>(){});
    }
    //交易
    public static void tradeUnfrozenOperate(String order_id, String order_type, OnResponseListener<Common> listener) {
        // A shortcut for tradeOperate with the fixed operate value "unfrozen".
        tradeOperate("unfrozen", order_id, order_type, listener);
    }

    public static void tradeOperate(String operate, String order_id, String order_type, OnResponseListener<Common> listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
            param.put("operate", operate);
            // The order id is sent under target_id and its type under trade_type.
            param.put("target_id", order_id);
            param.put("trade_type", order_type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_TRADE_OPERATE, param , listener, new TypeToken<Result<Common>>(){});
    }
    //交易投诉
    public static void tradeComplainOperate(String order_id, String order_type, String title, String content, OnResponseListener<Common> listener){
        // Uses the same endpoint as tradeOperate with operate fixed to "complain".
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
            param.put("operate", "complain");
            param.put("target_id", order_id);
            param.put("trade_type", order_type);
            // title is sent as reason and content as description.
            param.put("reason", title);
            param.put("description", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_TRADE_OPERATE, param , listener, new TypeToken<Result<Common>>(){});
    }


    //获取相册
    public static void getAlbumsList(String target_id, OnResponseListener<AlbumsListData> listener){
        // Delegates with show_private false, which goes up as "0".
        getAlbumsList(target_id, false, listener);
    }

    public static void getAlbumsList(String target_id, boolean show_private, OnResponseListener<AlbumsListData> listener){
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("target_id", target_id);

            param.put("show_private", show_private ? "1" : "0");
            // Always asks for the fixed range "0,100"; callers cannot page this list.
            param.put("limit",  "0,100");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_ALBUMS_LIST, param, listener, new TypeToken<Result<AlbumsListData>>() {});
    }
    //相册操作
    public static void albumsOperate(AlbumsListData.Album album, OnResponseListener<Common> listener){
        // The operate value comes from the album bean itself, so the caller sets it before
        // calling.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("album_id", album.album_id);
            param.put("title", album.title);
            param.put("operate", album.operate);
            param.put("album_type", album.album_type);
            param.put("access_token", Configure.getLoginToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_ALBUMS_OPERATE, param, listener, new TypeToken<Result<Common>>() {});
    }

    //添加相册
    public static void createAlbum(String albumName, String album_type, OnResponseListener<AlbumsListData.Album> listener){
        // Uses the same endpoint as albumsOperate with operate "add"; the answer is read as the
        // new AlbumsListData.Album.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("title", albumName);
            param.put("operate", "add");
            param.put("album_type", album_type);
            param.put("access_token", Configure.getLoginToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_ALBUMS_OPERATE, param, listener, new TypeToken<Result<AlbumsListData.Album>>() {});
    }
    //专辑作品列表
    public static void getAlbumResourceList(String album_id, int offset, int limit, OnResponseListener<ResourceData> listener){
        // Delegates with a null target id, which drops the key, and with show_private "0".
        getAlbumResourceList(album_id, null, false, offset, limit, listener);
    }
    public static void getAlbumResourceList(String album_id, String target_id, boolean show_private, int offset, int limit, OnResponseListener<ResourceData> listener){
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            // A null target_id leaves the key out of the body, which is how the short overload
            // sends no target.
            param.put("target_id", target_id);
            param.put("album_id", album_id);
            param.put("show_private", show_private ? "1" : "0");
            param.put("limit", offset+","+limit);
            param.put("access_token", Configure.getLoginToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_ALBUM_RESOURCES_LIST, param, listener, new TypeToken<Result<ResourceData>>() {});
    }
    /**
     * The user_id field carries the argument, not the logged-in uid that most other calls send.
     */
    public static void getProfessionalsTreasures(String user_id, int offset, int limit, OnResponseListener<ProfessionalsListData> listener){
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", user_id);
            param.put("limit", offset+","+limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_PROFESSIONALS_TREASURE_LIST, param, listener, new TypeToken<Result<ProfessionalsListData>>() {});
    }

    //查询资源库中的资源
    public static void checkResource(String resource_lib_id, OnResponseListener<ResourceData.Resource> listener){
        // Looks up one entry of the resource library by resource_lib_id; the answer is a single
        // ResourceData.Resource.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
            param.put("resource_lib_id", resource_lib_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_CHECK_RESOURCE, param, listener, new TypeToken<Result<ResourceData.Resource>>() {});
    }

    /**
     * Declared final as well as static; it sends only the user id.
     */
    public static final void getCloudSpace(OnResponseListener<CloudSpaceData> listener){
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_CLOUD_SPACE, param, listener, new TypeToken<Result<CloudSpaceData>>() {});
    }

    /**
     * Two story list pages read this answer, one into StortTellingData and one into
     * StoryTellingData (same fields); the listener's own type argument picks the bean.
     */
    public static <T extends Common> void getStoryList(int offset, int limit, OnResponseListener<T> listener){
        // The listener's data type must extend Common, because of the bound on T.
        try {
            JSONObject param = new JSONObject();
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
            // The leading empty string forces string concatenation; for example offset 0 and limit
            // 10 give "0,10".
            param.put("limit", ""+offset+","+limit);
            // The TypeToken is built from the listener at run time instead of being written out,
            // so one method serves both story beans.
            request(URL_STORY_LIST, param, listener, storyListToken(listener));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Result<X> where X is the type argument the listener's class gives OnResponseListener (followed
     * up through its superclasses); StortTellingData when it can't be told.
     */
    @SuppressWarnings("unchecked")
    private static <T> TypeToken<Result<T>> storyListToken(OnResponseListener<T> listener) {
        // StortTellingData is the fallback used whenever the listener's type argument cannot be
        // found as a concrete type.
        Type dataType = StortTellingData.class;
        // Maps each type variable met on the walk to the type bound to it, so a variable passed
        // down a chain of generic superclasses can be resolved.
        Map<TypeVariable<?>, Type> bindings = new HashMap<TypeVariable<?>, Type>();
        // A null listener starts the walk at OnResponseListener itself, so the loop does not run
        // and the fallback is used.
        Class<?> c = listener != null ? listener.getClass() : OnResponseListener.class;
        // Climbs the superclass chain from the listener's own class and stops once
        // OnResponseListener is reached or the chain ends; implemented interfaces are not read.
        while (c != null && c != OnResponseListener.class) {
            Type superType = c.getGenericSuperclass();
            // The generic superclass is read before c moves up, so superType describes the
            // arguments c's old class gave to the new c.
            c = c.getSuperclass();
            // A raw superclass has no arguments to record, and a null c means the top of the chain
            // has been passed.
            if (superType instanceof ParameterizedType && c != null) {
                Type[] args = ((ParameterizedType) superType).getActualTypeArguments();
                TypeVariable<?>[] vars = c.getTypeParameters();
                // Pairs the superclass's declared type variables with the actual arguments in
                // order, stopping at the shorter array.
                for (int i = 0; i < vars.length && i < args.length; i++) {
                    Type arg = args[i];
                    // An argument that is itself a variable bound lower down is replaced by its
                    // binding; for example with class A<X> extends OnResponseListener<X> and new
                    // A<Foo>() {}, X maps to Foo first, then OnResponseListener's variable maps to
                    // Foo.
                    bindings.put(vars[i], bindings.containsKey(arg) ? bindings.get(arg) : arg);
                }
            }
        }
        // Looks up the binding of OnResponseListener's first type parameter; it is null when the
        // walk never passed through it.
        Type bound = bindings.get(OnResponseListener.class.getTypeParameters()[0]);
        // Only a class or a parameterized type can be used; a leftover type variable, a wildcard
        // or null keeps the StortTellingData fallback.
        if (bound instanceof Class || bound instanceof ParameterizedType) {
            dataType = bound;
        }
        // Builds Result<dataType> through Gson's getParameterized; the cast is unchecked, so after
        // a fallback the token's type can differ from T.
        return (TypeToken<Result<T>>) TypeToken.getParameterized(Result.class, dataType);
    }
    /**
     * The request sits inside the try, so a JSONException prevents the call and the listener gets
     * nothing.
     */
    public static void getShowCaseHomePage(OnResponseListener<ShowCaseHomeData> onResponseListener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
            request(URL_SHOWCASE_HOMEPAGE, param, onResponseListener, new TypeToken<Result<ShowCaseHomeData>>() {});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* 定制 */

    public static void getCustomizeList(int offset, int limit, String status, String filterType, OnResponseListener<CustomizeListData> onResponseListener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("access_token", Configure.getLoginToken());
            // The status argument is sent under type.
            param.put("type", status);
            // A null or empty filterType is sent as "all" instead of being left out.
            param.put("tailor_status", TextUtils.isEmpty(filterType)? "all": filterType);
            param.put("limit", offset+","+limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_CUSTOMIZE_LIST, param, onResponseListener, new TypeToken<Result<CustomizeListData>>() {});
    }

    /**
     * The operate string is passed through unchanged; the customize id goes up under custom_id.
     */
    public static void operateCustomize(String id, String operate, OnResponseListener<Common> onResponseListener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("custom_id", id);
            param.put("operate", operate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_CUSTOMIZE_OPERATE, param, onResponseListener, new TypeToken<Result<Common>>() {});
    }
    public static void createCustomize(String targetUserId, String des
            , String images, String price, OnResponseListener<CustomizeData> onResponseListener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("access_token", Configure.getLoginToken());
            param.put("to_user_id", targetUserId);
            param.put("description", des);
            // images is sent as one string, not as a JSON array like the bounty images.
            param.put("images", images);
            param.put("price", price);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_CREATE_CUSTOMIZE, param, onResponseListener, new TypeToken<Result<CustomizeData>>() {});
    }

    /**
     * Posts to URL_CHECK_BALANCE from the customize group and reads the answer as BalanceData.
     */
    public static void getBalance(OnResponseListener<BalanceData> onResponseListener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("access_token", Configure.getLoginToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_CHECK_BALANCE, param, onResponseListener, new TypeToken<Result<BalanceData>>() {});
    }
    /**
     * The customize id goes up under custom_id, as in operateCustomize.
     */
    public static void getCustomizeDetail(String customizeId, OnResponseListener<CustomizeData> onResponseListener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("access_token", Configure.getLoginToken());
            param.put("custom_id", customizeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_CUSTOMIZE_DETAIL, param, onResponseListener, new TypeToken<Result<CustomizeData>>() {});
    }

/* 动态 */
    /**
     * 获取动态详情
     *
     * @param feedId
     * @param listener
     */
    public static void getTrendsDetail(String feedId, OnResponseListener<HomeListData.TradeItem> listener){
        // The answer is read into the nested HomeListData.TradeItem bean used by the homepage
        // lists.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("feed_id", feedId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_TRENDS_DETAIL, param, listener, new TypeToken<Result<HomeListData.TradeItem>>() {});
    }
    /**
     * targetUserId picks whose feed list is paged; a null value drops target_id.
     */
    public static void getTrendsList(String targetUserId, int offset, int limit, OnResponseListener<TrendsListData> onResponseListener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("target_id", targetUserId);
            param.put("limit", offset+","+limit);
            param.put("access_token", Configure.getLoginToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_TRENDS_LIST, param, onResponseListener, new TypeToken<Result<TrendsListData>>() {});
    }

    /**
     * resourceInfo must be non-null; its description becomes the post's content.
     */
    public static void submitTrends(ResourceInfo resourceInfo, boolean isPublic, OnResponseListener<Common> onResponseListener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("content", resourceInfo.description);
            param.put("resource_type", resourceInfo.resourceType);
            // Same URL handling as addResource: "" for no URLs, otherwise a JSON array of them
            // all.
            param.put("resource_url", resourceInfo.resourceUrls != null && resourceInfo.resourceUrls.size() > 0 ? resourceInfo.resourceUrls.get(0): "");
            if(resourceInfo.resourceUrls != null && resourceInfo.resourceUrls.size() > 0){
                Gson gson = new Gson();
                param.put("resource_url", new JSONArray(gson.toJson(resourceInfo.resourceUrls)));
            }
            param.put("resource_thumb", resourceInfo.resourceThumbUrl);
            param.put("image", resourceInfo.imageUrl);
            param.put("resource_key", resourceInfo.key);
            // Visibility goes up as "1" or "0".
            param.put("is_public", isPublic? "1":"0");
            param.put("access_token", Configure.getLoginToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_SUBMIT_TRENDS, param, onResponseListener, new TypeToken<Result<Common>>() {
        });
    }



    public static void getFollowList(int offset, int limit, OnResponseListener<FollowListData> onResponseListener) {
        // Delegates with a null target, which drops target_id from the body.
        getFollowList(null, offset, limit, onResponseListener);
    }
    /**
     * Same shape as getFansList, posted to the follow list endpoint.
     */
    public static void getFollowList(String targetId, int offset, int limit, OnResponseListener<FollowListData> onResponseListener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("target_id", targetId);
            param.put("limit", offset+","+limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_FOLLOW_LIST, param, onResponseListener, new TypeToken<Result<FollowListData>>() {});
    }

    public static void getFansList(int offset, int limit, OnResponseListener<FollowListData> onResponseListener) {
        // Delegates with a null owner, leaving target_id out.
        getFansList(null, offset, limit, onResponseListener);
    }
    /**
     * owner is sent as target_id.
     */
    public static void getFansList(String owner, int offset, int limit, OnResponseListener<FollowListData> onResponseListener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("limit", offset+","+limit);
            param.put("target_id", owner);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_FANS_LIST, param, onResponseListener, new TypeToken<Result<FollowListData>>() {});
    }

    /**
     * The request runs inside the try, so it is skipped if building the body throws.
     */
    public static void getMeetingList(String targetId, int offset, int limit, OnResponseListener<MeetingListInfo> onResponseListener) {
        try {
            JSONObject param = new JSONObject();
            param.put("user_id", Configure.getLoginUid());
            param.put("target_id", targetId);
            param.put("limit", offset + "," + limit);
            request(URL_USER_MEETING_LIST, param, onResponseListener, new TypeToken<Result<MeetingListInfo>>() {});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates nothing; sends no list_type, unlike the five-argument overload.
     */
    public static void getJoinMeetingList(String targetId, int offset, int limit, OnResponseListener<MeetingListInfo> onResponseListener) {
        try {
            JSONObject param = new JSONObject();
            param.put("user_id", Configure.getLoginUid());
            param.put("target_id", targetId);
            param.put("limit", offset + "," + limit);
            request(URL_JOIN_MEETING_LIST, param, onResponseListener, new TypeToken<Result<MeetingListInfo>>() {});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same list with a list type ("trade_list" for the buy page); an empty type is sent as it is.
     */
    public static void getJoinMeetingList(String targetId, int offset, int limit, String listType, OnResponseListener<MeetingListInfo> onResponseListener) {
        try {
            JSONObject param = new JSONObject();
            param.put("user_id", Configure.getLoginUid());
            param.put("target_id", targetId);
            param.put("list_type", listType);
            param.put("limit", offset + "," + limit);
            request(URL_JOIN_MEETING_LIST, param, onResponseListener, new TypeToken<Result<MeetingListInfo>>() {});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no target argument; it pages the meetings the logged-in user manages.
     */
    public static void getManageMeetingList(int offset, int limit, OnResponseListener<MeetingListInfo> onResponseListener) {
        try {
            JSONObject param = new JSONObject();
            param.put("user_id", Configure.getLoginUid());
            param.put("limit", offset + "," + limit);
            request(URL_MANAGE_MEETING_LIST, param, onResponseListener, new TypeToken<Result<MeetingListInfo>>() {});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages the logged-in user's favourites, read as ResourceData.
     */
    public static void getFavorList(int offset, int limit, OnResponseListener<ResourceData> onResponseListener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("limit", offset+","+limit);
            param.put("access_token", Configure.getLoginToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_FAVOR_LIST, param, onResponseListener, new TypeToken<Result<ResourceData>>() {});
    }

    /**
     * The search text goes up as keywords together with the location id.
     */
    public static void searchFans(int offset, int limit, String search, OnResponseListener<FollowListData> onResponseListener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
            param.put("limit", offset+","+limit);
            param.put("keywords", search);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_SEARCH_FANS, param, onResponseListener, new TypeToken<Result<FollowListData>>() {});
    }

/*consult*/

    //回复资讯
    public static void replyConsult(ConsultData consultData, OnResponseListener<Common> onResponseListener) {
        // consultData must be non-null; its content holds JSON array text.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("title", consultData.title);
            // Content that does not parse as a JSON array throws JSONException here, which skips
            // consult_id and the media fields while the request still goes out.
            if(!TextUtils.isEmpty(consultData.content))
                param.put("content", new JSONArray(consultData.content));
            param.put("consult_id", consultData.consult_id);
            param.put("media_duration", consultData.media_duration);
            param.put("media_url", consultData.media_url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_REPLY_CONSULT, param, onResponseListener, new TypeToken<Result<Common>>() {});
    }
    //创建资讯
    public static void createConsult(ConsultData consultData, OnResponseListener<ConsultData> onResponseListener) {
        // Same content parsing as replyConsult: a bad array stops the body before price and the
        // media fields are set.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("target_id", consultData.target_id);
            param.put("title", consultData.title);
            if(!TextUtils.isEmpty(consultData.content))
                param.put("content", new JSONArray(consultData.content));
            param.put("price", consultData.price);
            param.put("media_duration", consultData.media_duration);
            param.put("media_url", consultData.media_url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_CREATE_CONSULT, param, onResponseListener, new TypeToken<Result<ConsultData>>() {});
    }

    //查询资讯
    public static void getConsultList(String personalType, int page, int step, OnResponseListener<ConsultListData> listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            // The empty-string prefix makes page and step concatenate as text, for example "0,15".
            param.put("limit", "" + page + "," + step);
            param.put("personal_type", personalType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_CONSULT_LIST, param, listener, new TypeToken<Result<ConsultListData>>() {
        });
    }
    /**
     * The consult id is the only field besides the user id.
     */
    public static void getConsultInfo(String consult_id, OnResponseListener<ConsultDetailData> listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("consult_id", consult_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_CONSULT_DETAIL, param, listener, new TypeToken<Result<ConsultDetailData>>() {
        });
    }


    //获取答案评论列表
    public static void getAnswerCommentList(String answerId, int page, int step, OnResponseListener<CommentListData> listener){
        // Pages the comments on one answer, read as CommentListData.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("answer_id", answerId);
            param.put("location_id", Configure.getLocationId());
            param.put("limit", page + "," + step);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_ANSWER_COMMENT_LIST, param, listener, new TypeToken<Result<CommentListData>>() {});
    }

    //评论答案
    public static void commentAnswer(String answerId, String content, OnResponseListener<Common> listener){
        // The access token is sent along with the answer id and the text.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("access_token",  Configure.getLoginToken());
            param.put("answer_id", answerId);
            param.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(URL_ANSWER_COMMENT, param, listener, new TypeToken<Result<Common>>() {
        });
    }

    //获取答案详情
    public static void answerDetail(String answer_id, OnResponseListener<AnswerDetailData> listener){
        // Catches any Exception, not only JSONException, and then still sends the request.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
            param.put("answer_id", answer_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        request(URL_ANSWER_DETAIL, param, listener, new TypeToken<Result<AnswerDetailData>>() {});
    }
    //获取答案列表
    public static void getAnswerList(String target_id, int page, int step, OnResponseListener<AnswerListData> listener){
        // target_id selects whose answers are listed.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("target_id", target_id);
            param.put("location_id", Configure.getLocationId());
            param.put("limit", page + "," + step);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(URL_ANSWER_LIST, param, listener, new TypeToken<Result<AnswerListData>>() {});
    }
    //答案操作
    public static void bountyOperate(String answerId, String requirementId, String operate, OnResponseListener<Common> listener){
        // Posts to the bounty answer operate endpoint, not to URL_BOUNTY_OPERATE that closeBounty
        // uses.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("answer_id", answerId);
            param.put("requirement_id", requirementId);
            param.put("operate", operate);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_BOUNTY_ANSWER_OPERATE, param, listener, new TypeToken<Result<Common>>() {});
    }
    /**
     * The bounty id goes up under requirement_id, the key the bounty endpoints share.
     */
    public static void getBountyAnswerList(String bountyId, int page, int step, OnResponseListener<BountyAnswerData> listener){
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("requirement_id", bountyId);
            param.put("location_id", Configure.getLocationId());
            param.put("limit", page + "," + step);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(URL_BOUNTY_ANSWER_LIST, param, listener, new TypeToken<Result<BountyAnswerData>>() {});
    }
    //查看广场资料
    public static void getSquareData(OnResponseListener<SquareData> listener){
        // Sends only the user and location ids.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_SQUARE_SEARCH, param, listener, new TypeToken<Result<SquareData>>() {});
    }
    //获取悬赏令列表
    public static void getBountyData(int page, int step, String bountyType, String orderBy, OnResponseListener<BountyData> listener){
        // bountyType and orderBy are passed through; a null one drops its key.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
            param.put("bounty_type", bountyType);
            param.put("order_by", orderBy);
            param.put("limit", page + "," + step);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_SQUARE_BOUNTY, param, listener, new TypeToken<Result<BountyData>>() {});
    }
    //获取悬赏令列表
    public static void getBountyList(String target_id, int page, int step, OnResponseListener<BountyData> listener){
        // target_id picks whose bounties are listed; paging is the usual pair.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("target_id", target_id);
            param.put("location_id", Configure.getLocationId());
            param.put("limit", page + "," + step);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_BOUNTY_LIST, param, listener, new TypeToken<Result<BountyData>>() {});
    }
    //查看悬赏令详情
    public static void getBountyInfo(String requirement_id, OnResponseListener<BountyInfo> listener){
        // The answer is read as BountyInfo, the same bean submitBounty returns.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("requirement_id", requirement_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_BOUNTY_INFO, param, listener, new TypeToken<Result<BountyInfo>>() {});
    }
    //关闭悬赏令
    public static void closeBounty(String id, OnResponseListener<Common> listener){
        // operate "close" on the bounty operate endpoint.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("requirement_id", id);
            param.put("operate", "close");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_BOUNTY_OPERATE, param, listener, new TypeToken<Result<Common>>() {});
    }
    //关闭群组
    public static void closeShareMetting(String id, OnResponseListener<Common> listener){
        // Closes a group through the group operate endpoint, which also serves revoke, silence and
        // block.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("group_id", id);
            param.put("operate", "close");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_GROUP_OPERATE, param, listener, new TypeToken<Result<Common>>() {});
    }
    //撤回群消息
    public static void callBackGroupMsg(String id, String msg_id, OnResponseListener<Common> listener){
        // Revokes one message, named by msg_id, inside the group.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("group_id", id);
            param.put("msg_id", msg_id);
            param.put("operate", "revoke");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_GROUP_OPERATE, param, listener, new TypeToken<Result<Common>>() {});
    }

    //群组静音处理
    public static void groupSilenceOperate(String id, String operate, OnResponseListener<Common> listener){
        // The operate value is passed through as given.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("group_id", id);
            param.put("operate", operate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_GROUP_OPERATE, param, listener, new TypeToken<Result<Common>>() {});
    }
    //增资悬赏令
    public static void joinRequirement(String id, String price, OnResponseListener<Common> listener){
        // Adds funds to a bounty; price is sent as the caller's string.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("access_token", Configure.getLoginToken());
            param.put("requirement_id", id);
            param.put("price", price);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_JOIN_FUNDING, param, listener, new TypeToken<Result<Common>>() {});
    }
    //编辑悬赏令
    public static void editBounty(String bounty_id, String bountyTitle, String bountyDes, List<String> imgArray, OnResponseListener<Common> listener){
        // Titles and text are always sent; images only when present.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("requirement_id", bounty_id);
            param.put("title", bountyTitle);
            param.put("content", bountyDes);
            // A null or empty image list leaves the image key out; otherwise Gson turns the list
            // into JSON array text that is parsed into a JSONArray.
            if(imgArray != null && imgArray.size() > 0){
                Gson gson = new Gson();
                param.put("image", new JSONArray(gson.toJson(imgArray)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_BOUNTY_EDIT, param, listener, new TypeToken<Result<Common>>() {});
    }
    //回答悬赏令
    @SuppressLint("SimpleDateFormat")
    public static void answerBounty(String bounty_id, ResourceInfo resourceInfo, OnResponseListener<Common> listener){
        // Built before the body, so its value is ready as the fallback title; the pattern yields a
        // 12-digit string of year, month, day, 24-hour hour and minute in the device's default
        // time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
        String format = simpleDateFormat.format(new Date());
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
            // The requirement id is taken from resourceInfo.requirementId.
            param.put("requirement_id", resourceInfo.requirementId);
            param.put("resource_type", resourceInfo.resourceType);
            // Same URL handling as addResource: "" when there are no URLs, a JSON array otherwise.
            param.put("resource_url", resourceInfo.resourceUrls != null && resourceInfo.resourceUrls.size() > 0 ? resourceInfo.resourceUrls.get(0): "");
            if(resourceInfo.resourceUrls != null && resourceInfo.resourceUrls.size() > 0){
                Gson gson = new Gson();
                param.put("resource_url", new JSONArray(gson.toJson(resourceInfo.resourceUrls)));
            }
            param.put("resource_thumb", resourceInfo.resourceThumbUrl);
            param.put("image", resourceInfo.imageUrl);
            param.put("description", resourceInfo.description);
            param.put("resource_key", resourceInfo.key);
            // An empty or null title falls back to the time string built above.
            param.put("title", TextUtils.isEmpty(resourceInfo.title)? format: resourceInfo.title);
            // The file length is sent as its decimal string.
            param.put("file_size", resourceInfo.fileLength+"");
            param.put("resource_md5", resourceInfo.md5Num);
            param.put("preview_start", resourceInfo.previewStartTime);
            param.put("preview_end", resourceInfo.previewEndTime);
            param.put("resource_expire", resourceInfo.resourceExpire);
            param.put("resource_duration", resourceInfo.resourceDuration);
            param.put("to_group", resourceInfo.toGroup);
            param.put("price", resourceInfo.price);
            param.put("resource_level", resourceInfo.resourceLevel);
            param.put("resource_id", resourceInfo.resourceId);
        } catch (Exception e) {
        }
        // The catch above swallows any Exception silently, including a null resourceInfo, so the
        // request always goes out with whatever fields were set first.
        request(URL_ANSWER_BOUNTY, param, listener, new TypeToken<Result<Common>>() {});
    }
    //获取群组列表
    public static void getGroupListData(String user_id,OnResponseListener<GroupListData> listener) {

        // The user_id field carries the argument, not the stored login uid.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", user_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_GROUP_LIST_DATA, param, listener, new TypeToken<Result<GroupListData>>(){});

    }
    //搜索分享会
    public static void searchMetting(String showType, String keywords,int page, int step, OnResponseListener<MeetingListInfo> listener) {

        JSONObject param = new JSONObject();
        try {
            // This request carries no user_id.
            param.put("show_type", showType);
            // The search text goes up under keyword, singular, unlike the keywords key of the
            // other searches.
            param.put("keyword", keywords);
            param.put("limit", page + "," + step);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_SHARE_METTING_SEARCH, param, listener, new TypeToken<Result<MeetingListInfo>>(){});
    }
    //提交悬赏令
    public static void submitBounty(String bountyTitle, String bountyDes, String bountyPrice, String[] imgArray, boolean isPublic, OnResponseListener<BountyInfo> listener){
        // Creates a bounty; the answer is read as BountyInfo.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("title", bountyTitle);
            param.put("content", bountyDes);
            param.put("reward", bountyPrice);
            // The boolean chooses "public" or "private" for bounty_type.
            param.put("bounty_type", isPublic ? "public":"private");
            // Same image handling as editBounty, but for an array: nothing is sent when it is null
            // or empty.
            if(imgArray != null && imgArray.length > 0){
                Gson gson = new Gson();
                param.put("image", new JSONArray(gson.toJson(imgArray)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_SUBMIT_BOUNTY, param, listener, new TypeToken<Result<BountyInfo>>() {});
    }
    //clear history msg
    public static void clearHistoryMsg(final String userId) {
        // Runs on a plain new thread and returns at once; no listener is given, so the caller
        // learns nothing of the outcome.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject param = new JSONObject();
                try {
                    param.put("user_id", Configure.getLoginUid());
                    param.put("target_id", userId);
                    param.put("operate", "removechat");
                    // Uses the RequestCommon overload that takes a Context from Main instead of a
                    // listener; the call's result is not read.
                    RequestCommon.request(URL_CLEAR_HISTORY_MSG, param, new TypeToken<Result<Common>>() {}, Main.getInstance().getContext());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //获取历史消息列表
    public static void getHistoryMsgList(OnResponseListener<Common> listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            // Always asks for the fixed range "0,60"; there are no paging arguments.
            param.put("limit", "0,60");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_HISTORY_MSG_LIST, param, listener, new TypeToken<Result<Common>>() {});
    }

    /**
     * 聊天
     *
     * @param buyer_id
     * @param listener
     */
    public static void payChat(String buyer_id, OnResponseListener<Common> listener) {
        // The buyer id and the access token go up with the user id.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("buyer_id", buyer_id);
            param.put("access_token", Configure.getLoginToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_PAY_CHAT, param, listener, new TypeToken<Result<Common>>() {
        });
    }

    /**
     * The text goes up under content; the call sits inside the try, so it is skipped if building
     * the body throws.
     */
    public static void postNeeds(String bountyDes, OnResponseListener<Common> listener) {
        try {
            JSONObject param = new JSONObject();
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
            param.put("access_token", Configure.getLoginToken());
            param.put("content", bountyDes);

            request(URL_POST_NEEDS, param, listener, new TypeToken<Result<Common>>(){});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //群组禁言/解除禁言
    public static void groupBlockOperate(String group_id, String target_ids, boolean block, OnResponseListener<Common> listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("group_id", group_id);
            // target_ids is a comma separated id list, e.g. "12,34,56".
            param.put("target_id", target_ids);
            // The boolean maps to "block" or "unblock" on the group operate endpoint.
            param.put("operate", block ? "block" : "unblock");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_GROUP_OPERATE, param, listener, new TypeToken<Result<Common>>() {});
    }

    //学习状态
    public static void getLearnigState(String target_id, OnResponseListener<LearnStateBean> listener) {
        // Reads a learning state bean for the logged-in user or for a given target.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            // A null target_id (own state) is left out.
            param.put("target_id", target_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_LEARNING_STATE, param, listener, new TypeToken<Result<LearnStateBean>>() {});
    }

    //笔记本列表
    public static void getNoteBookList(int offset, int limit, OnResponseListener<NoteListInfo> listener) {
        // Pages the logged-in user's notebooks.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("limit", offset + "," + limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_NOTEBOOK_LIST, param, listener, new TypeToken<Result<NoteListInfo>>() {});
    }

    //笔记本任务地图
    public static void getNotebookWorks(String book_id, OnResponseListener<TaskMapInfo> listener) {
        // The book id picks which task map is returned.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("book_id", book_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_NOTEBOOK_WORKS, param, listener, new TypeToken<Result<TaskMapInfo>>() {});
    }

    //任务详情
    public static void getTaskDetailInfo(String task_id, String book_id, OnResponseListener<TaskDetailInfo> listener) {
        // Needs both the task id and the book id.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("task_id", task_id);
            param.put("book_id", book_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_TASK_DETAIL, param, listener, new TypeToken<Result<TaskDetailInfo>>() {});
    }

    //任务标签
    public static void getTaskTagList(String book_id, String share_id, OnResponseListener<SendNotePageInfo> listener) {
        // The answer is read as SendNotePageInfo, the same bean type that sendNoteWorks takes as
        // input.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("book_id", book_id);
            param.put("share_id", share_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_TASK_TAG_LIST, param, listener, new TypeToken<Result<SendNotePageInfo>>() {});
    }

    //发表作业
    public static void sendNoteWorks(SendNotePageInfo pageInfo, OnResponseListener<Common> listener) {
        // pageInfo must be non-null; it carries the book, task and share ids and the text.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("access_token", Configure.getLoginToken());
            param.put("book_id", pageInfo.book_id);
            // Note that the task id comes from the field taskId while the others use book_id and
            // share_id.
            param.put("task_id", pageInfo.taskId);
            param.put("share_id", pageInfo.share_id);
            param.put("content", pageInfo.description);
            // The uploaded picture URLs go up as a JSON array; without pictures the key is left out.
            if (pageInfo.mUploadInfo != null && pageInfo.mUploadInfo.picUrl != null && pageInfo.mUploadInfo.picUrl.size() > 0) {
                Gson gson = new Gson();
                param.put("image", new JSONArray(gson.toJson(pageInfo.mUploadInfo.picUrl)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_SEND_NOTE_WORKS, param, listener, new TypeToken<Result<Common>>() {});
    }

    //AR 识别图与视频
    public static void getArData(OnResponseListener<ArData> listener) {
        // Sends the user and location ids and reads the answer as ArData.
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", Configure.getLoginUid());
            param.put("location_id", Configure.getLocationId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(URL_AR_LIST, param, listener, new TypeToken<Result<ArData>>() {});
    }
}
