/*
 * Response bean carrying the report reasons as a plain list of strings.
 */
package com.gardenix.request.bean;

import java.util.List;

public class ReportReasonData extends Common {
    public List<String> list;
}
