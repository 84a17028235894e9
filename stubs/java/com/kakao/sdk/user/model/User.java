/*
 * Unlike Kakao's User, whose account and profile may be null when consent is missing, both are
 * always set here.
 */
package com.kakao.sdk.user.model;

/** Stand-in for the Kakao SDK's user: its id and profile nickname. */
public class User {

    private final long id;
    private final Account kakaoAccount;

    public User(long id, String nickname) {
        this.id = id;
        this.kakaoAccount = new Account(new Profile(nickname));
    }

    public long getId() {
        return id;
    }

    public Account getKakaoAccount() {
        return kakaoAccount;
    }

    public static class Account {
        private final Profile profile;

        Account(Profile profile) {
            this.profile = profile;
        }

        public Profile getProfile() {
            return profile;
        }
    }

    public static class Profile {
        private final String nickname;

        Profile(String nickname) {
            this.nickname = nickname;
        }

        public String getNickname() {
            return nickname;
        }
    }
}
