/*
 * Scopes a connector can be looked up in, each with a stable integer id used when persisting sets
 * of scopes. toBitmask sets bit number stableId for each scope, so the set holding only SYSTEM (id
 * 1) becomes 1 << 1 = 2. fromBitmask reverses this one set bit at a time.
 */
package net.brataro.atlassian.ifaws.api;

import java.util.EnumSet;

public enum AWSConnectorScope implements StableId {
  SYSTEM(1, "System");

  private int stableId;
  private String displayName;

  private AWSConnectorScope(int stableId, String displayName) {
    this.stableId = stableId;
    this.displayName = displayName;
  }

  @Override
  public int getStableId() {
    return this.stableId;
  }

  public String getDisplayName() {
    return this.displayName;
  }

  /**
   * Linear search over values(). An id with no matching scope returns null.
   */
  private static AWSConnectorScope fromStableId(int stableId) {
    for (AWSConnectorScope scope : AWSConnectorScope.values()) {
      if (scope.getStableId() == stableId) {
        return scope;
      }
    }

    return null;
  }

  public static int toBitmask(EnumSet<AWSConnectorScope> scopes) {
    int ret = 0;

    for (AWSConnectorScope scope : scopes) {
      ret |= 1 << scope.getStableId();
    }

    return ret;
  }

  public static EnumSet<AWSConnectorScope> fromBitmask(int bitmask) {
    EnumSet<AWSConnectorScope> scopes = EnumSet.<AWSConnectorScope>noneOf(AWSConnectorScope.class);

    while (bitmask != 0) {
      // The index of the lowest set bit is the stable id. For a mask of 2 this gives 1, which is
      // SYSTEM. The XOR then clears that bit, so the loop ends once every set bit has been
      // handled.
      int stableId = Integer.numberOfTrailingZeros(bitmask);
      bitmask ^= Integer.lowestOneBit(bitmask);

      // The mask may only hold bits of known stable ids. Any other bit makes fromStableId return
      // null, and EnumSet rejects a null element.
      scopes.add(fromStableId(stableId));
    }

    return scopes;
  }
}
