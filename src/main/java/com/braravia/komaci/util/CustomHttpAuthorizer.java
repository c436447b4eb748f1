package com.braravia.komaci.util;

import com.pusher.client.util.ConnectionFactory;
import com.pusher.client.util.HttpAuthorizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pusher's HttpAuthorizer, but posting its body as JSON: {"socket_id": ..., "channel_name": ...}.
 * The callers send "Content-Type: application/json" and the bearer token through setHeaders;
 * HttpAuthorizer adds those headers to the auth request, where they replace its own
 * Content-Type, so the body has to match.
 */
public class CustomHttpAuthorizer extends HttpAuthorizer {

    public CustomHttpAuthorizer(String endPoint) {
        super(endPoint, new JsonConnectionFactory());
    }

    private static class JsonConnectionFactory extends ConnectionFactory {

        @Override
        public String getBody() {
            try {
                return new JSONObject()
                        .put("socket_id", getSocketId())
                        .put("channel_name", getChannelName())
                        .toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getCharset() {
            return "UTF-8";
        }

        @Override
        public String getContentType() {
            return "application/json";
        }
    }
}
