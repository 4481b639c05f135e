/*
 * Base for detail screens with a collapsing header: it finds the header views and tints them from
 * ThemeManager colors, builds an action panel of share, favorite, like and comment buttons, and
 * restyles the toolbar as the app bar scrolls. Subclasses call initAppBar once the layout is set,
 * because every step after it dereferences views found there. The panel buttons take whatever
 * listener fields exist at creation, and those fields are filled by initListeners, which runs from
 * init and onStart. Like counts come back through onLikedSuccess, and a posted comment reloads the
 * comments tab. Activity results go either to TwitterHelper or to ActivityResultBus.
 */
package com.zalralor.framework;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultBus;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultEvent;
import com.zalralor.app_4904.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.config.ThemeManager;
import com.zalralor.devpackage.PhotoViewActivity;
import com.zalralor.devpackage.comments.CommentsListFragment;
import com.zalralor.ga.GAScreen;
import com.zalralor.ga.GATrackingHelper;
import com.zalralor.helpers.App;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.TwitterHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.useractions.OnFavoriteClickListener;
import com.zalralor.useractions.OnLikeClickListener;
import com.zalralor.useractions.OnShareClickListener;
import com.zalralor.useractions.OnUserActionCommentPost;
import com.zalralor.useractions.OnUserActionFavorite;
import com.zalralor.useractions.OnUserActionLiked;
import com.zalralor.views.ActionButton;
import com.zalralor.views.ActionPanel;
import com.zalralor.views.ToolbarView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the like and comment-post callbacks so the like listener built in initListeners can
 * report to this activity, and a posted comment can refresh the comments tab.
 */
public abstract class BaseDetailMvpActivity<V extends BaseMvpView, P extends BaseMvpPresenter<V>>
    extends BaseMvpActivity<V, P>
  implements
    OnUserActionLiked,
    OnUserActionCommentPost {

  /**
   * Alpha out of 255 applied to the blurred header drawable, so 80 is about 31% opacity.
   */
  public static final int ALPHA = 80;
  /**
   * Radius handed to GraphicsHelper.blur when building the header background.
   */
  public static final int BLUR_RADIUS = 5;
  /**
   * Alpha out of 255 that replaces the navigation color's own alpha for the collapsing toolbar
   * tint: 153 is 60% opacity.
   */
  public static final int BG_ALPHA = 153;

  protected String guid;
  protected String title;
  protected String imageUrl;

  protected OnShareClickListener shareClickListener;
  protected OnLikeClickListener likeClickListener;
  protected OnFavoriteClickListener favoriteClickListener;

  protected ConfigManager confMan;
  protected PreferenceManager prefMan;
  protected String itemId;
  protected ActionButton actionShare;
  protected ActionButton actionFavorite;
  protected ActionButton actionLike;
  protected ActionButton actionComment;
  protected ActionPanel actionPanel;
  /**
   * Keeps the fade-in animation from restarting on every offset callback while the bar stays
   * collapsed.
   */
  private boolean isToolbarTextAppearing;
  protected RelativeLayout itemDataLayout;
  protected LinearLayout frameLayout;
  protected AppBarLayout appBarLayout;
  protected String commentType;

  /**
   * Set by the generated view binder when binding and set back to null when unbinding;
   * initCollapsingEffects dereferences it.
   */
  @BindView(R.id.toolbar_view)
  protected ToolbarView toolbar;

  protected TextView titleTV;
  protected TextView descriptionTV;
  protected TextView additionalInfoTV;
  protected ImageView thumbnailIV;

  protected ViewPager viewPager;
  protected TabLayout tabLayout;
  protected CollapsingToolbarLayout collapsingToolBar;
  protected View buyButton;


  /**
   * Caches both singletons; setUpActionPanel calls this before it reads the feature flags.
   */
  protected void initConfigManager() {
    prefMan = PreferenceManager.get();
    confMan = ConfigManager.get();
    if (confMan == null) {
      confMan = ConfigManager.get();
    }
  }

  /**
   * Added appbar for all activities that contains complicated headers.
   *
   * @param hasPermanentTitle states marker for unification of toolbar title behavior.
   *                          <br/>If <code>true</code> - toolbar title is always visible.
   *                          <br/>If <code>false</code> - toolbar title appears only at collapsed state.
   */
  protected void initAppBar(boolean hasPermanentTitle) {
    tabLayout = findViewById(R.id.tabs);

    appBarLayout = findViewById(R.id.appbar);
    collapsingToolBar = findViewById(R.id.collapsing_toolbar);
    int navigationBarBg = ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR);
    // Keeps the RGB channels and swaps in alpha 153, so an opaque 0xFF2196F3 becomes 0x992196F3
    // over the header.
    int colorWithAlpha = Color.argb(BG_ALPHA, Color.red(navigationBarBg), Color.green(navigationBarBg), Color.blue(navigationBarBg));
    collapsingToolBar.setBackgroundColor(colorWithAlpha);

    itemDataLayout = findViewById(R.id.item_data_layout);
    thumbnailIV = findViewById(R.id.thumbnail_iv);
    // The header views are optional and null-checked, unlike the app bar and collapsing toolbar,
    // which the layout must contain.
    if (thumbnailIV != null) {
      thumbnailIV.setOnClickListener(showPhotoClickListener);
    }

    titleTV = findViewById(R.id.news_title);
    descriptionTV = findViewById(R.id.news_date);
    additionalInfoTV = findViewById(R.id.add_info);

    if (titleTV != null) {
      titleTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_TITLE_COLOR));
      titleTV.setLinkTextColor(ThemeManager.get().getColor(R.string.K_ACCENT_TEXT_COLOR));
    }
    if (descriptionTV != null) {
      descriptionTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_SUBTITLE_COLOR));
    }
    if (additionalInfoTV != null) {
      additionalInfoTV.setTextColor(ThemeManager.get().getColor(R.string.K_HEADER_SUBTITLE_COLOR));
    }

    frameLayout = findViewById(R.id.linear_layout);
    // Order matters here: the collapsing effects need the app bar, the collapsing toolbar and the
    // bound toolbar, and the panel is built last.
    initCollapsingEffects(hasPermanentTitle);
    initActionPanel();
  }

  /**
   * Reads imageUrl and title when clicked rather than when created, so values assigned after
   * initAppBar still reach the photo screen.
   */
  private View.OnClickListener showPhotoClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Intent photoViewIntent = new Intent(App.get(), PhotoViewActivity.class);
      photoViewIntent.putExtra("thumbnail", imageUrl);
      photoViewIntent.putExtra("id", "");
      photoViewIntent.putExtra("title", title);
      startActivity(photoViewIntent);
    }
  };

  @Override
  public void onCommentPostedSuccessfully(String guid) {
    ViewPager viewPager = getViewPager();
    if (viewPager != null && viewPager.getAdapter() != null && viewPager.getAdapter() instanceof TabPagerAdapter) {
      // Finds the comments tab by the upper-cased localized comments title, so a tab titled any
      // other way is never refreshed.
      Fragment f = ((TabPagerAdapter) viewPager.getAdapter()).getFragmentByTitle(getString(R.string.comments).toUpperCase());
      if (f != null && f instanceof CommentsListFragment) {
        ((CommentsListFragment) f).getComments(true,false);
      }
    }
  }

  protected void initActionPanel() {
    actionPanel = findViewById(R.id.action_panel);
    if (actionPanel != null) {
      initGeneralButtons();
      setUpActionPanel();
    }
  }

  /**
   * Buttons appear in a fixed order: share if sharing is enabled, then favorite and like, then
   * comment if comments are enabled, giving two to four buttons.
   */
  protected void setUpActionPanel() {
    initConfigManager();

    List<ActionButton> buttonList = new ArrayList<>();
    if (confMan.isSharingFeatureEnabled()) {
      buttonList.add(actionShare);
    }
    buttonList.add(actionFavorite);
    buttonList.add(actionLike);
    if (confMan.isCommentFeatureEnabled()) {
      buttonList.add(actionComment);
    }

    actionPanel.setUpActionButtons(buttonList.toArray(new ActionButton[0]));
  }

  protected void initGeneralButtons(){
    // Each listener field is read now, so a button created before initListeners runs keeps a null
    // listener.
    actionShare = actionPanel.createDefaultActionButton(ActionButton.Type.SHARE, shareClickListener);
    actionFavorite = actionPanel.createDefaultActionButton(ActionButton.Type.FAVORITE, favoriteClickListener);
    actionLike = actionPanel.createDefaultActionButton(ActionButton.Type.LIKE, likeClickListener);
    actionComment = actionPanel.createDefaultActionButton(ActionButton.Type.COMMENT, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The click is tracked before the tab lookup, so it is recorded even when no comments tab
        // exists.
        GATrackingHelper.trackComment(GATrackingHelper.getDetailScreenByController(getController()));
        ViewPager viewPager = getViewPager();
        if (viewPager != null && viewPager.getAdapter() != null && viewPager.getAdapter() instanceof TabPagerAdapter) {
          int commentsIndex = ((TabPagerAdapter) viewPager.getAdapter()).getPositionByTitle(getString(R.string.comments).toUpperCase());
          // -1 means the adapter has no tab with the comments title, so nothing changes.
          if (commentsIndex == -1) {
            return;
          }

          // Sets the selected state of each tab's custom view directly so that only the comments
          // tab looks selected; getCustomView must not be null for any tab.
          for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).getCustomView().setSelected(i == commentsIndex);
          }
          tabLayout.getTabAt(commentsIndex).select();

          // Moves the pager to the comments page first, then asks that fragment to show the
          // keyboard.
          viewPager.setCurrentItem(commentsIndex);
          Fragment f = ((TabPagerAdapter) viewPager.getAdapter()).getFragmentByTitle(getString(R.string.comments).toUpperCase());
          if (f != null && f instanceof CommentsListFragment) {
            ((CommentsListFragment) f).showKeyboard();
          }
        }
      }
    });
  }

  private void initCollapsingEffects(final boolean hasPermanentTitle) {
    // Clearing both scrims leaves the fading backdrop as the only layer that darkens the header
    // while it collapses.
    collapsingToolBar.setContentScrim(null);
    collapsingToolBar.setStatusBarScrim(null);

    final View fadingViewBackground = collapsingToolBar.findViewById(R.id.fading_backdrop);
    fadingViewBackground.setBackgroundColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR));

    final TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
    toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_TITLE_COLOR));
    // A permanent title stays visible in the icon color over the expanded header; otherwise it is
    // hidden with alpha 0 until the bar collapses.
    if (hasPermanentTitle) {
      toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
    } else {
      toolbarTitle.setAlpha(0f);
    }
    toolbar.setBg(new ColorDrawable(Color.TRANSPARENT));
    toolbar.setIconsColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));

    appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
      // Records whether collapsed styling is applied, so the expanded styling is restored once, on
      // leaving the collapsed state, and not on every scroll step.
      boolean isShow = false;
      int scrollRange = -1;

      @Override
      public void onOffsetChanged(AppBarLayout appBarLayout, int reverseOffset) {
        int toolbarHeight = toolbar.getMeasuredHeight();
        float totalHeight = appBarLayout.getMeasuredHeight() - toolbarHeight;
        // reverseOffset is 0 when expanded and grows negative while collapsing. With an app bar of
        // 300 and a toolbar of 56, totalHeight is 244; at offset -122 this gives 127.5, which
        // rounds to 128, so the backdrop alpha is 127. Offset 0 gives alpha 0 and offset -244
        // gives 255.
        float alphaIndex = ((totalHeight + reverseOffset) / totalHeight) * 255;
        fadingViewBackground.getBackground().setAlpha(255 - Math.round(alphaIndex));

        fadingViewBackground.setVisibility(View.VISIBLE);

        scrollRange = appBarLayout.getTotalScrollRange();

        // The sum is zero only when the offset has reached the full scroll range, that is, when
        // the bar is fully collapsed.
        if (scrollRange + reverseOffset == 0) {
          if (hasPermanentTitle) {
            isToolbarTextAppearing = false;
            toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_TITLE_COLOR));
          } else if (!isToolbarTextAppearing) {
            toolbarTitle.animate().alpha(1.0f).setDuration(500);
            isToolbarTextAppearing = true;
          }

          toolbar.setIconsColor(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_ICON_COLOR));
          // Collapsed state: the toolbar gets the solid action bar background and navigation icon
          // color, the reverse of the transparent expanded styling below.
          toolbar.setBg(ThemeManager.FACTORY.newActionBarBackground(false));
          isShow = true;
        } else if (isShow) {
          isToolbarTextAppearing = false;
          if (hasPermanentTitle) {
            toolbarTitle.setTextColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
          } else {
            toolbarTitle.animate().alpha(0.0f).setDuration(250);
          }
          toolbar.setIconsColor(ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR));
          toolbar.setBg(new ColorDrawable(Color.TRANSPARENT));
          isShow = false;
        }
      }
    });
  }

  //////////////////////////
  // Activity Lifecycle
  //////////////////////////

  @Override
  protected void onStart() {
    super.onStart();
    initListeners();
    // Key is "favortie", controller and guid joined by underscores, so each controller and item
    // pair keeps its own stored favorite flag.
    String favoriteKey = Strings.build("favortie", "_", getController(), "_", getGuid());
    if (actionFavorite != null) {
      actionFavorite.setSelected(prefMan.getBoolean(favoriteKey));
    }
    // Safe to dereference because initListeners above guarantees the like listener exists; it was
    // built with this activity as its callback.
    likeClickListener.getLikesCount();
  }

  @SuppressLint("NewApi")
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 140 goes to TwitterHelper; every other code is queued on ActivityResultBus
    // instead of being handled here.
    if (requestCode == 140) {
      TwitterHelper.proceedTwitterOperation(requestCode, resultCode, data);
    } else {
      ActivityResultBus.getInstance().postQueue(new ActivityResultEvent(requestCode, resultCode, data));
    }
  }

  public ViewPager getViewPager() {
    return viewPager;
  }

  public String getGuid() {
    // Returns itemId, not the guid field, and this value is what the listeners and the favorite
    // key use.
    return itemId;
  }

  public int getItemType() {
    // Defaults to 0; subclasses may override it.
    return 0;
  }

  public String getCommentType() {
    return commentType;
  }

  public abstract String getController();

  protected String getShareType() {
    // Share type passed to OnShareClickListener unless a subclass overrides it.
    return "app";
  }

  /**
   * Creating the listeners here lets initAppBar, called afterwards, hand them to the panel
   * buttons.
   */
  protected void init() {
    initListeners();
  }

  protected void getDetail() {
  }

  @Override
  public void onLikedSuccess(int likeNum, boolean isLiked) {
    if (actionLike != null) {
      // The counter text always carries the number, but it is shown only when the count is above
      // zero.
      actionLike.setCounterValue(likeNum + "");
      actionLike.setSelected(isLiked);
      actionLike.setCounterVisible(likeNum > 0);
    }
  }

  /**
   * Each listener is built once and reused on later onStart calls; each captures getGuid at
   * creation, so itemId must be set before the first call.
   */
  private void initListeners() {

    if (shareClickListener == null) {
      GAScreen screen = GATrackingHelper.getDetailScreenByController(getController());
      shareClickListener = new OnShareClickListener(this, getGuid(), getShareType(), screen);
    }

    if (favoriteClickListener == null) {
      favoriteClickListener = new OnFavoriteClickListener(this, getGuid(), getController(), new OnUserActionFavorite() {
        @Override
        public void onFavoriteSuccess(boolean isFavorite) {
          actionFavorite.setSelected(isFavorite);
        }
      });
    }

    if (likeClickListener == null) {
      likeClickListener = new OnLikeClickListener(this, getGuid(), getController(), this);
    }
  }

  /**
   * Sets the blurred copy of header image as the background.
   */
  protected void setBlurredHeaderImage(String url) {
    /* Background image is presented by its blurred copy with reduced alpha. */
  	ViewTreeObserver vto = appBarLayout.getViewTreeObserver();
  	// The listener removes itself on its first callback, so each call loads the image once, after
  	// layout, when the heights are known.
  	if (vto.isAlive()) {
  		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
  			@Override
  			public void onGlobalLayout() {
  				appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

  				int height = appBarLayout.getLayoutParams().height;
  				// The tab strip height is left out only when there is more than one tab: a 300 bar
  				// with a 48 tab strip and 3 tabs gives 252, and with one tab gives 300.
  				final int bottomOffset = tabLayout.getTabCount() > 1 ? tabLayout.getLayoutParams().height : 0;
  				final int drawableHeight = height - bottomOffset;
  				
  				  Glide.with(App.get()).load(url).centerCrop().skipMemoryCache(true)
                      .diskCacheStrategy(DiskCacheStrategy.RESULT)
                      .bitmapTransform(new BitmapTransformation(App.get()) {
                          @Override
                          protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
                              // Blurs to the device width and the height without the tab strip;
                              // the same offset is passed on to GraphicsHelper.
                              return GraphicsHelper.blur(App.get(), source, BLUR_RADIUS, Utils.getDeviceWidth(), drawableHeight, 0, bottomOffset);
                          }

                          @Override
                          public String getId() {
                              // The URL is the transformation id, so cached RESULT entries are
                              // keyed per image.
                              return url;
                          }
                      }).into(new SimpleTarget<GlideDrawable>() {
                  @Override
                          public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                      // The drawn header keeps only 80 of 255 alpha over the app bar background.
                      resource.setAlpha(ALPHA);
                              appBarLayout.setBackground(resource);
          }
      });
      	}
  		});

	}
  }

  public void expandAppbarLayout(boolean expand) {
    // Expands or collapses with animation, which also fires the offset listener set up in
    // initCollapsingEffects.
    appBarLayout.setExpanded(expand, true);
  }

  public void updateCommentsCount(int commentsCount) {
    if (actionComment != null) {
      actionComment.setCounterValue(commentsCount + "");
      actionComment.setCounterVisible(commentsCount > 0);
    }
  }

  protected void hideTabLayout() {
    int tabLayoutHeight = tabLayout.getLayoutParams().height;
    final int appBarHeight = appBarLayout.getLayoutParams().height;
    // Shrinks the app bar by the tab height using the heights from the layout params, so a 300 bar
    // with a 48 tab strip becomes 252 before the tabs are hidden.
    appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, appBarHeight - tabLayoutHeight));
    tabLayout.setVisibility(View.GONE);
  }

  protected void showGradient() {
    // Shows the gradient_layout view from the current layout.
    View gradient = findViewById(R.id.gradient_layout);
    gradient.setVisibility(View.VISIBLE);
  }


}
