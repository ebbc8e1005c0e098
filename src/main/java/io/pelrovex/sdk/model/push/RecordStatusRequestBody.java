/*
 * Body of recordPushStatus: the user, the campaign and an action. Gson nests the action as an
 * object with a name and a float value.
 */
package io.pelrovex.sdk.model.push;

public class RecordStatusRequestBody {
    private final String userId;
    private final String campaignId;
    private final Action action;

    public RecordStatusRequestBody(String userId, String campaignId, Action action) {
        this.userId = userId;
        this.campaignId = campaignId;
        this.action = action;
    }

    public static class Action {
        private final String name;
        private final float value;

        public Action(String name, float value) {
            this.name = name;
            this.value = value;
        }
    }
}
