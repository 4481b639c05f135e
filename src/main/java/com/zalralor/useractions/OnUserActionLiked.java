/*
 * Callback given an item's like count and whether it is liked.
 */
package com.zalralor.useractions;

public interface OnUserActionLiked {
    void onLikedSuccess(int likeNum, boolean isLiked);
}
