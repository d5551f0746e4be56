// Stand-in for futuremind's recyclerviewfastscroll SectionTitleProvider (not served here): the
// adapter gives the title that the fast scroller's bubble shows.
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {

    String getSectionTitle(int position);
}
