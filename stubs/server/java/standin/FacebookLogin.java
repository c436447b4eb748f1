/*
 * Stands in for Facebook's login screen (the SDK's FacebookActivity with Facebook's sign-in pages):
 * the user signs in as a Graph stand-in user (data/graph.json) and grants every permission asked.
 * The answer is the result intent FacebookActivity hands back, for the activity that started it.
 */
package standin;

import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import java.lang.reflect.Method;
import java.util.Collection;

/**
 * FacebookActivity returns the LoginClient.Result (a token for the login request) under
 * "com.facebook.LoginFragment:Result"; the SDK keeps that class's factory to its own package.
 */
public final class FacebookLogin {

    private FacebookLogin() {
    }

    /** The result of the login intent the app started, signed in as the Graph user with this id. */
    @SuppressWarnings("unchecked")
    public static Intent signedIn(Intent login, String userId) throws Exception {
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        Method applicationId = request.getClass().getDeclaredMethod("getApplicationId");
        permissions.setAccessible(true);
        applicationId.setAccessible(true);
        String token = GraphStandIn.load().getAsJsonObject("objects").getAsJsonObject(userId).get("_token").getAsString();
        AccessToken accessToken = new AccessToken(token, (String) applicationId.invoke(request), userId,
                (Collection<String>) permissions.invoke(request), null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        Method createTokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        createTokenResult.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) createTokenResult.invoke(null, request, accessToken));
    }
}
