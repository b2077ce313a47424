package com.soldetra.soldetra;

import com.soldetra.release.R;

/**
 * Resource ids of the R class, for code outside its package.
 */
public final class ResourceIds {

    public static final class Styleable {
        public static final int[] SquareLayout = R.styleable.SquareLayout;
    }
}
