/*
 * Builds OkHttp Request objects for the app's backend REST API; nothing here sends them, so
 * callers run each request on the shared client from getInstance. Every URL comes from a format
 * string resource whose first argument is the base from getBaseUrl, and whose later arguments are
 * ids, filters or page numbers. Every request carries a User-Agent from overwriteUserAgent. Most
 * requests also send a Bearer token from the cached logged-in user, a few take the token of the
 * user still registering, and the settings, country and version lookups send a fixed token from a
 * string resource. Bodies are Gson JSON of model objects, or empty bodies with no media type.
 */
package com.braravia.komaci.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.braravia.komaci.R;
import com.braravia.komaci.model.ChatMessage;
import com.braravia.komaci.model.DraftForSubmission;
import com.braravia.komaci.model.KashOutHistory;
import com.braravia.komaci.model.Messaging;
import com.braravia.komaci.model.Notification;
import com.braravia.komaci.model.PostalAddress;
import com.braravia.komaci.model.ProposalForSubmission;
import com.braravia.komaci.model.SocialMedia;
import com.braravia.komaci.model.Sponsorship;
import com.braravia.komaci.model.SubmittedPost;
import com.braravia.komaci.model.User;
import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class APIsUtil {

    /**
     * Built on first use and then reused by every caller, so one connection pool and one set of
     * 15-second connect and read timeouts apply to all calls.
     */
    private static OkHttpClient client;

    public static OkHttpClient getInstance(){
        if(client==null){
            client=new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15,TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * Media type for every JSON body; the charset makes OkHttp encode the serialized string as
     * UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Login request: a POST of the serialized user with no Authorization header, since no token
     * exists yet.
     */
    public static Request postUserLogin(Context context, User user){
        Gson gson=new Gson();
        RequestBody body = RequestBody.create(JSON, gson.toJson(user));
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_post_login),getBaseUrl(context)))
                .header("User-Agent", overwriteUserAgent(context))
                .post(body)
                .build();
    }

    /**
     * Unauthenticated POST of the user, for example with just an email filled in, to the
     * forgot-password endpoint.
     */
    public static Request postUserForgotPassword(Context context, User user){
        Gson gson=new Gson();
        RequestBody body = RequestBody.create(JSON, gson.toJson(user));
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_post_forgot_password),getBaseUrl(context)))
                .header("User-Agent", overwriteUserAgent(context))
                .post(body)
                .build();
    }

    /**
     * Unauthenticated registration POST; the response presumably supplies the token later read
     * from the registering user, but only the request is built here.
     */
    public static Request postUserRegister(Context context,User user){
        Gson gson=new Gson();
        RequestBody body= RequestBody.create(JSON,gson.toJson(user));
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_post_register),getBaseUrl(context)))
                .header("User-Agent", overwriteUserAgent(context))
                .post(body)
                .build();
    }

    /**
     * Unauthenticated POST of the user to the registration validation endpoint.
     */
    public static Request postUserRegisterValidation(Context context,User user){
        Gson gson=new Gson();
        RequestBody body= RequestBody.create(JSON,gson.toJson(user));
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_post_register_validate),getBaseUrl(context)))
                .header("User-Agent", overwriteUserAgent(context))
                .post(body)
                .build();
    }

    /**
     * Links a social media account; which user's token is sent depends on both flags.
     */
    public static Request postUserRegisterSocialMedia(Context context, SocialMedia socialMedia,boolean isLoggedIn,boolean auth){
        Gson gson=new Gson();
        String token;

        // The test is true when the two flags are equal. With isLoggedIn=true and auth=true, or
        // both false, the registering user's token from SingletonUtil is used. With true/false or
        // false/true, the cached logged-in user's token is used.
        if(isLoggedIn&&auth||!isLoggedIn&&!auth){
            token=SingletonUtil.getInstance().getNewRegisteringUser().getToken();
        }else{
            token=CacheManagerUtil.getLoggedInUserData(context).getToken();
        }

        RequestBody body= RequestBody.create(JSON,gson.toJson(socialMedia));
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_post_link_social_media),getBaseUrl(context)))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+token)
                .post(body)
                .build();

    }

    /**
     * Updates the profile, and may change the passed user: its lan field is set to the selected
     * language key before serializing.
     */
    public static Request postUpdateUserProfile(Context context, User user){
        Gson gson=new Gson();

        // The language is set only when a language is selected and its key is non-empty; otherwise
        // the user's existing lan value goes out as it is.
        if(CacheManagerUtil.getLanguageSelected(context)!=null && !StringUtil.isNullOrEmpty(CacheManagerUtil.getLanguageSelected(context).getKey())){
            user.setLan(CacheManagerUtil.getLanguageSelected(context).getKey());
        }

        String token;

        // A cached logged-in user takes priority; with none cached, for example midway through
        // registration, the registering user's token is used instead.
        if(CacheManagerUtil.getLoggedInUserData(context)!=null){
            token=CacheManagerUtil.getLoggedInUserData(context).getToken();
        }else{
            token=SingletonUtil.getInstance().getNewRegisteringUser().getToken();
        }

        RequestBody body= RequestBody.create(JSON,gson.toJson(user));
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_post_update_profile),getBaseUrl(context)))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+token)
                .post(body)
                .build();

    }

    /**
     * From here on, most builders read the token directly from the cached logged-in user, so they
     * expect a user to be logged in.
     */
    public static Request postUpdateFeaturedItem(Context context,User user){
        Gson gson=new Gson();

        RequestBody body= RequestBody.create(JSON,gson.toJson(user));
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_post_update_featured),getBaseUrl(context)))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .post(body)
                .build();

    }

    public static Request postResendVerificationEmail(Context context){
        // OkHttp rejects a POST with a null body, so a zero-length body with no media type is sent
        // when there is nothing to post.
        RequestBody body= RequestBody.create(null, new byte[0]);
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_post_resend_verification_email),getBaseUrl(context)))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .post(body)
                .build();
    }

    /**
     * The logout POST still sends the current token, so it has to be built before the cached user
     * data is cleared.
     */
    public static Request postLogout(Context context,User user){
        Gson gson=new Gson();
        RequestBody body= RequestBody.create(JSON,gson.toJson(user));
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_post_logout),getBaseUrl(context)))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .post(body)
                .build();
    }

    /**
     * The sponsorship's getId fills the second URL argument. The body is the postal address as
     * JSON when one is given, and empty otherwise.
     */
    public static Request postSponsorshipApplication(Context context, Sponsorship sponsorship, PostalAddress postalAddress){
        Gson gson=new Gson();
        RequestBody body;
        if(postalAddress!=null){
            body= RequestBody.create(JSON,gson.toJson(postalAddress));
        }else{
            body= RequestBody.create(null, new byte[0]);
        }
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_post_apply_sponsorship),getBaseUrl(context),sponsorship.getId()))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .post(body)
                .build();
    }

    /**
     * Rejection needs only the sponsorship id in the URL, so the body is empty.
     */
    public static Request postSponsorshipRejection(Context context, Sponsorship sponsorship){
        RequestBody body= RequestBody.create(null, new byte[0]);
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_post_reject_sponsorship),getBaseUrl(context),sponsorship.getId()))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .post(body)
                .build();
    }

    /**
     * Submits a post to the submit endpoint keyed by sponsorship.getId().
     */
    public static Request postSubmitPost(Context context,Sponsorship sponsorship, SubmittedPost submittedPost){
        Gson gson=new Gson();
        RequestBody body= RequestBody.create(JSON,gson.toJson(submittedPost));
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_post_submit_post),getBaseUrl(context),sponsorship.getId()))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .post(body)
                .build();
    }

    /**
     * Uses the same endpoint resource as postSubmitPost, but fills the id argument from
     * getSponsorshipId rather than getId, and sends the draft as the body.
     */
    public static Request postSubmitDraft(Context context,Sponsorship sponsorship, DraftForSubmission draftForSubmission){
        Gson gson=new Gson();
        RequestBody body= RequestBody.create(JSON,gson.toJson(draftForSubmission));
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_post_submit_post),getBaseUrl(context),sponsorship.getSponsorshipId()))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .post(body)
                .build();
    }

    /**
     * The proposal endpoint is also keyed by getSponsorshipId, with the proposal as the JSON body.
     */
    public static Request postStartProposal(Context context,Sponsorship sponsorship, ProposalForSubmission proposalForSubmission){
        Gson gson=new Gson();
        RequestBody body= RequestBody.create(JSON,gson.toJson(proposalForSubmission));
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_post_start_proposal),getBaseUrl(context),sponsorship.getSponsorshipId()))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .post(body)
                .build();
    }

    /**
     * The whole sponsorship object is serialized as the body; the URL takes only the base.
     */
    public static Request postCreateNewChat(Context context,Sponsorship sponsorship){
        Gson gson=new Gson();
        RequestBody body= RequestBody.create(JSON,gson.toJson(sponsorship));

        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_post_create_new_chat),getBaseUrl(context)))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .post(body)
                .build();
    }

    /**
     * threadId is the second format argument; the chat message is the JSON body.
     */
    public static Request postChatMessage(Context context,int threadId,ChatMessage chatMessage){
        Gson gson=new Gson();
        RequestBody body= RequestBody.create(JSON,gson.toJson(chatMessage));

        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_post_chat_message),getBaseUrl(context),threadId))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .post(body)
                .build();
    }

    /**
     * Sends the cash-out entry as JSON to the kash-out endpoint with the user's token.
     */
    public static Request postKashOut(Context context, KashOutHistory kashOutHistory){
        Gson gson=new Gson();
        RequestBody body= RequestBody.create(JSON,gson.toJson(kashOutHistory));

        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_post_kash_out),getBaseUrl(context)))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .post(body)
                .build();
    }

    /**
     * A PUT also needs a non-null body in OkHttp, hence the empty one; the notification id picks
     * the item to mark as read.
     */
    public static Request putNotificationMarkRead(Context context, Notification notification){
        RequestBody body= RequestBody.create(null, new byte[0]);

        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_put_notification_mark_read),getBaseUrl(context),notification.getId()))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .put(body)
                .build();
    }

    /**
     * Posts updated social media data to the Instagram update endpoint with the logged-in user's
     * token.
     */
    public static Request postUpdateInstagram(Context context, SocialMedia socialMedia){
        Gson gson=new Gson();

        RequestBody body= RequestBody.create(JSON,gson.toJson(socialMedia));

        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_update_instagram),getBaseUrl(context)))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .post(body)
                .build();
    }

    /**
     * Like every builder below that sets no method, this is a GET. It sends the fixed resource
     * token instead of a user token, so it works before anyone logs in.
     */
    public static Request getSettingsOptions(Context context){
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_get_settings_options),getBaseUrl(context)))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+context.getString(R.string.backend_developer_hardcorded_token))
                .build();
    }

    /**
     * Format arguments are base, url and page in that order; for example url "x" and page 2 call
     * format(pattern, base, "x", 2).
     */
    public static Request getSponsorshipList(Context context,String url,int page){
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_get_sponsorship_list),getBaseUrl(context),url,page))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .build();
    }

    /**
     * Chooses between two endpoint patterns by the flag; both take the base and then the
     * sponsorship id.
     */
    public static Request getSponsorshipDetails(Context context,String sponsorshipId,boolean isMySponsorship){
        return new Request.Builder()
                .url(isMySponsorship? String.format(context.getString(R.string.api_get_my_sponsorship_details),getBaseUrl(context),sponsorshipId):String.format(context.getString(R.string.api_get_sponsorship_details),getBaseUrl(context),sponsorshipId))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .build();
    }

    public static Request getMessagingList(Context context){
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_get_messaging_list),getBaseUrl(context)))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .build();
    }

    /**
     * The conversation id comes from the Messaging object, followed by the page number.
     */
    public static Request getChatList(Context context,Messaging messaging,int page){
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_get_chat_list),getBaseUrl(context),messaging.getConversationId(),page))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .build();
    }

    /**
     * The filter string and the page fill the second and third URL arguments.
     */
    public static Request getMySponsorshipList(Context context,String filter,int page){
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_get_my_sponsorship_list),getBaseUrl(context),filter,page))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .build();
    }

    /**
     * Paged list; page is the only argument after the base.
     */
    public static Request getNotificationList(Context context,int page){
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_get_notification_list),getBaseUrl(context),page))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .build();
    }

    public static Request getUserProfile(Context context){
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_get_user_profile),getBaseUrl(context)))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .build();
    }

    public static Request getUserStories(Context context){
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_get_story_list),getBaseUrl(context)))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .build();
    }

    public static Request getBankList(Context context){
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_get_bank_list),getBaseUrl(context)))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .build();
    }

    public static Request getTransactionList(Context context,int page){
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_get_transaction_list),getBaseUrl(context),page))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .build();
    }

    public static Request getHistoryList(Context context,int page){
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_get_history_list),getBaseUrl(context),page))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .build();
    }

    public static Request getVerifyStatus(Context context){
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_get_verify_status),getBaseUrl(context)))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+CacheManagerUtil.getLoggedInUserData(context).getToken())
                .build();
    }

    /**
     * Uses the second base URL resource instead of getBaseUrl, which needs a country to be
     * selected already; that lets the country list load first. It sends the fixed resource token.
     */
    public static Request getCountry(Context context){
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_get_country),context.getString(R.string.api_base_url_2)))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+context.getString(R.string.backend_developer_hardcorded_token))
                .build();
    }

    /**
     * Version check built like getCountry: second base URL and fixed token, with no login or
     * country needed.
     */
    public static Request getVersion(Context context){
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_get_version),context.getString(R.string.api_base_url_2)))
                .header("User-Agent", overwriteUserAgent(context))
                .header("Authorization","Bearer "+context.getString(R.string.backend_developer_hardcorded_token))
                .build();
    }



    /**
     * Appends the API path to the selected country's base; a base value B becomes B + "/api/v1.1".
     * It needs a country to be selected and cached.
     */
    public static String getBaseUrl(Context context){
        return CacheManagerUtil.getCountrySelected(context).getBase() +"/api/v1.1";
    }

    /**
     * Builds the User-Agent from the system http.agent property plus the app's version. For agent
     * A, version name 1.2 and code 7 the result is "A Version name: 1.2 Version code: 7". If the
     * package lookup fails, the header is an empty string.
     */
    private static String overwriteUserAgent(Context context){
        String userAgent="";
        String version;
        String versionCode;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String agent = System.getProperty("http.agent");

            version=pInfo.versionName;
            versionCode= String.valueOf(pInfo.versionCode);

            // If http.agent is unset, string concatenation puts the text "null" at the start.
            userAgent=agent+" Version name: "+version+" Version code: "+versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return userAgent;
    }

}
