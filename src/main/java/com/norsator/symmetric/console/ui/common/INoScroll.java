package com.norsator.symmetric.console.ui.common;

/**
 * An interface used to help identify components that should not cause their parent to scroll.
 */
public interface INoScroll {
    //This interface is used for identification only.
}
