package com.gardenix.request.bean;

import java.util.List;

/**
 * Learning state of a user: avatar, a description in three parts, the statistics (title and value
 * each, in the order hours, teachers, shares, purchases) and the share content.
 */
public class LearnStateBean extends Common {
    private String user_icon;
    private Description description;
    private List<StateInfo> state_info;
    private ShareInfo share;

    public String getUser_icon() {
        return user_icon;
    }

    public Description getDescription() {
        return description;
    }

    public List<StateInfo> getState_info() {
        return state_info;
    }

    public ShareInfo getShare() {
        return share;
    }

    public static class Description {
        private String first;
        private String second;
        private String third;

        public String getFirst() {
            return first;
        }

        public String getSecond() {
            return second;
        }

        public String getThird() {
            return third;
        }
    }

    public static class StateInfo {
        private String title;
        private String value;

        public String getTitle() {
            return title;
        }

        public String getValue() {
            return value;
        }
    }
}
