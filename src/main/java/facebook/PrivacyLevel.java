/*
 * Privacy choices in the order of the stored privacy index; apiValue gives the API string for
 * each, which buildFeedParams wraps as a JSON value.
 */
package facebook;

/**
 * Privacy settings to apply to users post
 */
public enum PrivacyLevel {
    Public,
    Friends,
    FriendsOfFriend,
    OnlyMe;


    public String apiValue() {
        switch (this) {
            case Public:
                return "EVERYONE";
            case Friends:
                return "ALL_FRIENDS";
            case FriendsOfFriend:
                return "FRIENDS_OF_FRIENDS";
            case OnlyMe:
            default:
                return "SELF";
        }
    }
}
