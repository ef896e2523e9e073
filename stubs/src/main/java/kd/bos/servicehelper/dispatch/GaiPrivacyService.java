/* Replacement of the AI platform's GaiPrivacyService, which cannot be had here: agreements are stored gai_privacy_agree records. */
package kd.bos.servicehelper.dispatch;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class GaiPrivacyService {

    private GaiPrivacyService() {
    }

    /** Whether the current user has agreed to the privacy policy. */
    public static Boolean isUserAgree() {
        return !DataStore.load("gai_privacy_agree", new QFilter[] {new QFilter("user", "=", RequestContext.get().getCurrUserId())}).isEmpty();
    }
}
