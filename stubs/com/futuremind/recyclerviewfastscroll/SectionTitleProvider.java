// Stand-in for futuremind's recyclerviewfastscroll SectionTitleProvider (not served here), under the
// name its caller uses: the adapter gives the title that the fast scroller's bubble shows.
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {

    String a_(int position);
}
