package com.allelix.shotlight.activities;

import com.allelix.shotlight.R;

/**
 * The blog's page: the shop's screen with the blog's address.
 */
public class BlogActivity extends ShopActivity {

    @Override
    protected int pageAddress() {
        return R.string.blog_url;
    }
}
