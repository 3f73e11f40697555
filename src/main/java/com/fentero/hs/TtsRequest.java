/*
 * Mutable request model that TtsWebsocket fills in init and serializes with fastjson as the
 * request body; each public field, including snake_case ones like voice_type, becomes a JSON key
 * under nested app, user, audio and request objects.
 */
package com.fentero.hs;

public class TtsRequest {
    public App app;
    public User user;
    public Audio audio;
    public Request request;

    public static class App {
        public String appid;
        public String token;
        public String cluster;
    }

    public static class User {
        public String uid;
    }

    public static class Audio {
        public String voice;
        public String voice_type;
        public String emotion;
        public String encoding;
        public Double speed_ratio;
        public Double volume_ratio;
        public Double pitch_ratio;
        public String language;
    }

    public static class Request {
        public String reqid;
        public String text;
        public String text_type;
        public String operation;
        public Integer silence_duration;
    }
}
