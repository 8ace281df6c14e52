/*
 * Wraps a tag set. Of the constructor's arguments only regTags is kept, and getTags returns that
 * same set instance.
 */
package cast;

import java.util.Set;

public class CastTags {
  private final Set<String> tags;

  public CastTags(
      com.facebook.AccessToken facebookAuthProvider,
      com.facebook.AuthenticationToken facebookProfileProvider,
      Set<String> regTags,
      Set<String> sessionData
  ) {
    this.tags = regTags;
  }

  public Set<String> getTags() {
    return tags;
  }
}
