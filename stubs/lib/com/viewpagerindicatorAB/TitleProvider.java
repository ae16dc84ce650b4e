/* Stand-in for com.viewpagerindicatorAB.TitleProvider (no served jar): a pager adapter that names its pages. */
package com.viewpagerindicatorAB;

public interface TitleProvider {
    String getTitle(int position);
}
