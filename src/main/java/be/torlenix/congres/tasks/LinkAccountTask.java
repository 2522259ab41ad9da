/*
 * Links, unlinks or resets the current user's social accounts with one HTTP call per run. Callers
 * configure the task through the setters before executing it; doInBackground then picks the URL,
 * method and body from the task type and the linkTo flag. RESET sends an authorized RESET request,
 * while each social type either POSTs the access string with the rewrite flag or DELETEs the link.
 * Only a 204 reply counts as success; anything else marks the returned RequestResult as ERROR.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.RequestResult;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.ViewUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
    links, unlinks or resets the user's social accounts
 */
public class LinkAccountTask extends BaseAsyncTask<RequestResult> {

    /*
        task type
     */
    public enum TaskType {
        RESET,
        LINKEDIN,
        TWITTER,
        FACEBOOK,
        GOOGLE
    }

    /**
     * Filled in doInBackground rather than in the constructor; RESET also adds authorization to it
     * through ViewUtils.addAuthorization.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<>();
    /**
     * With these defaults an unconfigured task runs a RESET.
     */
    private TaskType type = TaskType.RESET;
    /**
     * True sends a POST that links the account, false a DELETE that unlinks it; RESET ignores it.
     */
    private boolean linkTo = true;
    /**
     * Sent as the "rewrite" field of the link body.
     */
    private boolean rewrite = false;
    /**
     * Sent under "token", or under "screenName" for TWITTER; when it is null, org.json drops the
     * key, so only rewrite is sent.
     */
    private String accessString;

    public LinkAccountTask(Context context) {
        super(context, true);
    }

    /*
        set task type
     */
    public void setTaskType(TaskType type) {
        this.type = type;
    }

    /*
        do link to or not
     */
    public void setLinkTo(boolean linkTo) {
        this.linkTo = linkTo;
    }

    /*
        rewrite or not
     */
    public void setRewrite(boolean rewrite) {
        this.rewrite = rewrite;
    }

    /*
        set access string (token)
     */
    public void setAccessString(String accessString) {
        this.accessString = accessString;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        this.httpHeaders.put("Accept", "json");
        this.httpHeaders.put("EO-Event-Code", "394");
        this.httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        SQLiteDataHelper ormLiteDBHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            RequestResult result = new RequestResult();
            // This call sits outside the inner try, so an exception from ensureSelfUserExist
            // propagates out of doInBackground after the finally block releases the helper.
            int currentUserId = NetworkingUtils.ensureSelfUserExist(ormLiteDBHelper);
            try {
                NetworkRequest request = null;
                switch (this.type) {
                    case RESET:
                        String resetUrl = ApiUrls.get(ormLiteDBHelper, "meetandmatchsecure.svc/user");
                        ViewUtils.addAuthorization(this.httpHeaders);
                        request = new NetworkRequest(resetUrl, null, NetworkRequest.Method.RESET, this.httpHeaders);
                        break;
                    case LINKEDIN:
                        // Any "{id}" text in the resolved URL is replaced with the current user
                        // id; the other social types do the same.
                        String linkedInUrl = ApiUrls.get(ormLiteDBHelper, "meetandmatchsecure.svc/user/linkedin").replace("{id}", String.valueOf(currentUserId));
                        if (this.linkTo) {
                            JSONObject jsObject = getObjectToSend("token");
                            request = new NetworkRequest(linkedInUrl, null, NetworkRequest.Method.POST, this.httpHeaders);
                            request.setData(jsObject.toString());
                        } else {
                            request = new NetworkRequest(linkedInUrl, null, NetworkRequest.Method.DELETE, this.httpHeaders);
                        }
                        break;
                    case TWITTER:
                        String twitterUrl = ApiUrls.get(ormLiteDBHelper, "meetandmatchsecure.svc/user/twitter").replace("{id}", String.valueOf(currentUserId));
                        if (this.linkTo) {
                            // Unlike the other providers, Twitter sends the access string under
                            // screenName.
                            JSONObject jsObject2 = getObjectToSend("screenName");
                            request = new NetworkRequest(twitterUrl, null, NetworkRequest.Method.POST, this.httpHeaders);
                            request.setData(jsObject2.toString());
                        } else {
                            request = new NetworkRequest(twitterUrl, null, NetworkRequest.Method.DELETE, this.httpHeaders);
                        }
                        break;
                    case FACEBOOK:
                        String graphUrl = ApiUrls.get(ormLiteDBHelper, "meetandmatchsecure.svc/user/facebook").replace("{id}", String.valueOf(currentUserId));
                        if (this.linkTo) {
                            JSONObject jsObject3 = getObjectToSend("token");

                            request = new NetworkRequest(graphUrl, null, NetworkRequest.Method.POST, this.httpHeaders);
                            request.setData(jsObject3.toString());
                        } else {
                            request = new NetworkRequest(graphUrl, null, NetworkRequest.Method.DELETE, this.httpHeaders);
                        }
                        break;
                    case GOOGLE:
                        String google = ApiUrls.get(ormLiteDBHelper, "meetandmatchsecure.svc/user/googleplus").replace("{id}", String.valueOf(currentUserId));
                        if (this.linkTo) {
                            JSONObject jsObject4 = getObjectToSend("token");
                            request = new NetworkRequest(google, null, NetworkRequest.Method.POST, this.httpHeaders);
                            request.setData(jsObject4.toString());
                        } else {
                            request = new NetworkRequest(google, null, NetworkRequest.Method.DELETE, this.httpHeaders);
                        }
                        break;
                    default:
                        break;
                }
                NetworkResponse response = Network.doRequest(request);
                // Success means exactly 204, so even a 200 counts as an error. The body must be
                // JSON for the error to be shown; otherwise the catch below still sets ERROR.
                if (response.getResponseCode() != 204) {
                    Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));
                    result.setStatus(RequestResult.Status.ERROR);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result.setStatus(RequestResult.Status.ERROR);
            }
            // After a 204 the result is returned with whatever status RequestResult starts with.
            return result;
        } finally {
            if (ormLiteDBHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Builds the link body; for example, getObjectToSend("token") with access string abc and
     * rewrite false gives {"token":"abc","rewrite":false}.
     */
    private JSONObject getObjectToSend(String accessStringKey) throws JSONException {
        JSONObject jsObject = new JSONObject();
        jsObject.put(accessStringKey, this.accessString);
        jsObject.put("rewrite", this.rewrite);
        return jsObject;
    }
}
