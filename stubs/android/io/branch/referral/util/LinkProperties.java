// Stand-in for Branch's LinkProperties: the app sets none.
package io.branch.referral.util;

public class LinkProperties {
}
