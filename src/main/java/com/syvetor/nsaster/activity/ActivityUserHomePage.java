/*
 * Shows one user's profile, chosen by the "user_id" extra of the launching Intent. GetUserInfoById
 * fetches it in onCreate and again after a refresh or a posted comment; every successful fetch
 * replaces userInfo and rebuilds the screen through setView. setView fills a square photo pager
 * with a dot indicator, the profile text rows, and the comment and moment lists. Like, bookmark,
 * block, unblock, report and comment actions each send one request. Most of them update the
 * userInfo flags, the matching button image, and in several cases broadcast an action on success.
 * Block and report start only when MyBroadcastReciver gets the userpage_block or userpage_report
 * action, and that receiver is registered only between onResume and onPause.
 */
package com.syvetor.nsaster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.common.Dialog_Like_Alert;
import com.syvetor.nsaster.common.Dialog_Model;
import com.syvetor.nsaster.common.Dialog_Report;
import com.syvetor.nsaster.common.PopWindow_OperateUser;
import com.syvetor.nsaster.model.CommentInfo;
import com.syvetor.nsaster.model.CommentInfoList;
import com.syvetor.nsaster.model.LikeUserInfo;
import com.syvetor.nsaster.model.MomentInfo;
import com.syvetor.nsaster.model.MomentInfoList;
import com.syvetor.nsaster.model.PhotoInfo;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.utils.AndroidUtils;
import com.syvetor.nsaster.utils.CircleTransform;
import com.syvetor.nsaster.utils.MarketUtils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityUserHomePage extends ActivityBase implements
        View.OnClickListener {

    /**
     * Set to the activity itself in onCreate. It is the Context for inflating rows, Picasso loads,
     * dialogs and Toasts.
     */
    private Context mContext;
    /**
     * Display width in pixels, read in onCreate before initView runs, because initView sizes the
     * photo areas as ScreenWidth by ScreenWidth squares.
     */
    private int ScreenWidth;
    private int ScreenHeight;

    /**
     * Id of the profile shown here; 0 when the Intent has no "user_id" extra. It goes into every
     * request and broadcast this page sends.
     */
    private int user_id;
    /**
     * Nickname from the Intent, shown in the title bar before any profile data has arrived.
     */
    private String nickname;

    /**
     * Created once in onCreate, then registered in each onResume and unregistered in each onPause,
     * so the same instance is reused on every return to the page.
     */
    private MyBroadcastReciver myReceiver;
    /**
     * Written by the report dialog's positive button and read by ReportUser. It keeps the last
     * text entered until the next report.
     */
    private String reason;

    //动态
    private LinearLayout layout_buzz;
    //动态列表
    private LinearLayout layout_info_mybuzz;
    //查看更多--动态
    private TextView tv_buzz_more;
    //throw a buzz内容
    private TextView tv_mybuzz_tip;


    private RelativeLayout layout_info;
    private LinearLayout layout_noinfo;
    private TextView tv_message;
    private ImageView img_refresh;

    //图片
    private RelativeLayout layout_picture;
    private RelativeLayout layout_picture_noinfo;
    private ViewPager viewpager;
    private LinearLayout layout_pic_index;

    private TextView tv_name;
    private ImageView img_sex;
    private ImageView img_verified;
    //个人信息（地区.年龄）
    private TextView tv_info;
    private TextView tv_xingquxiang;
    private TextView tv_danshen;

    private TextView tv_shengao;
    private TextView tv_body_type;
    private TextView tv_smoking;
    private TextView tv_drinking;
    private TextView tv_about_me;

    private TextView tv_look_for;

    private ImageView img_guanzhu;
    private ImageView img_xihuan;
    private ImageView img_sixin;

    private LinearLayout layout_date_idea;
    private TextView tv_date_idea;

    private ImageView img_xihuan_hongxin;
    private ImageView img_guanzhu_wuxin;

    //评论
    private LinearLayout layout_comments;
    private LinearLayout layout_comments_info;
    private TextView tv_comment_more;
    private TextView tv_comment_tip;

    //发表评论
    private TextView tv_post;
    private EditText et_post;

    //点亮的爱心数
    private TextView tv_like_num;

    /**
     * Index of the visible photo page; setView_poing draws the dot at this index white. setView
     * resets it when it builds a new adapter, and onPageSelected updates it.
     */
    private int currentIndex = 0;

    /**
     * Decides whether GetUserInfoById shows the loading dialog: true for the first load and the
     * refresh button, false for the quiet reload after a comment is posted.
     */
    private boolean showLoad = true;

    /**
     * Null until the first fetch succeeds, then replaced by each later success. Click handlers and
     * the receiver read its flags and write them back after an action succeeds.
     */
    private UserInfo userInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before setTopTitle below, which shows the nickname read here.
        initParam();
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_userhomepage);
        // The root container and all the top-bar settings are handed to the base class here,
        // before super.onCreate runs.
        RelativeLayout container = (RelativeLayout) findViewById(R.id.layout);
        SetContentLayout(container);
        super.showTopLayout(true);
        super.showTitleOrImage(1);
        super.setTopTitle(this.nickname);
        super.SetIsShowLeftButton(true);
        super.SetIsShowLeftTextview(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.SetLeftTextviewStr(getResources().getString(R.string.back));
        super.SetIsShowRightButton(true);
        super.SetRightButtonBG(R.mipmap.main_more);
        super.onCreate(savedInstanceState);
        mContext = this;

        // The width must be known before initView, which uses it to make the picture areas square.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        ScreenHeight = wm.getDefaultDisplay().getHeight();

        // Created once here and only registered later, in onResume.
        myReceiver = new MyBroadcastReciver();

        initView();
        // The first load shows the loading dialog; GetUserInfoById reads this flag.
        showLoad = true;
        GetUserInfoById();
    }

    // The menu's broadcasts name no user, so only the page in front receives them.
    @Override
    protected void onResume() {
        super.onResume();
        // Each resume registers the receiver for the two menu actions, and onPause removes it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvetor.nsaster.userpage_block");
        intentFilter.addAction("com.syvetor.nsaster.userpage_report");
        AndroidUtils.registerOwnReceiver(this, myReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the next resume does not register the same
        // receiver a second time.
        unregisterReceiver(myReceiver);
    }

    private void initParam() {
        Intent intent = getIntent();
        // getIntExtra returns 0 when the extra is absent, and that 0 is then sent as the profile
        // id.
        user_id = intent.getIntExtra("user_id", 0);
        nickname = getIntent().getStringExtra("nickname");
    }

    private void initView() {
        // Only looks up views and attaches listeners; content is filled in later by setView once
        // data arrives.
        layout_info = (RelativeLayout) findViewById(R.id.layout_info);
        layout_noinfo = (LinearLayout) findViewById(R.id.layout_noinfo);
        tv_message = (TextView) findViewById(R.id.tv_message);
        img_refresh = (ImageView) findViewById(R.id.img_refresh);

        layout_picture = (RelativeLayout) findViewById(R.id.layout_picture);
        layout_picture_noinfo = (RelativeLayout) findViewById(R.id.layout_picture_noinfo);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        layout_pic_index = (LinearLayout) findViewById(R.id.layout_pic_index);

        tv_name = (TextView) findViewById(R.id.tv_name);
        img_sex = (ImageView) findViewById(R.id.img_sex);
        img_verified = (ImageView) findViewById(R.id.img_verified);

        tv_info = (TextView) findViewById(R.id.tv_info);
        tv_xingquxiang = (TextView) findViewById(R.id.tv_xingquxiang);
        tv_danshen = (TextView) findViewById(R.id.tv_danshen);

        tv_shengao = (TextView) findViewById(R.id.tv_shengao);
        tv_body_type = (TextView) findViewById(R.id.tv_body_type);
        tv_smoking = (TextView) findViewById(R.id.tv_smoking);
        tv_drinking = (TextView) findViewById(R.id.tv_drinking);
        tv_about_me = (TextView) findViewById(R.id.tv_about_me);

        tv_look_for = (TextView) findViewById(R.id.tv_look_for);

        img_guanzhu = (ImageView) findViewById(R.id.img_guanzhu);
        img_xihuan = (ImageView) findViewById(R.id.img_xihuan);
        img_sixin = (ImageView) findViewById(R.id.img_sixin);

        layout_date_idea = (LinearLayout) findViewById(R.id.layout_date_idea);
        tv_date_idea = (TextView) findViewById(R.id.tv_date_idea);

        img_xihuan_hongxin = (ImageView) findViewById(R.id.img_xihuan_hongxin);
        img_guanzhu_wuxin = (ImageView) findViewById(R.id.img_guanzhu_wuxin);

        layout_comments = (LinearLayout) findViewById(R.id.layout_comments);
        layout_comments_info = (LinearLayout) findViewById(R.id.layout_comments_info);
        tv_comment_more = (TextView) findViewById(R.id.tv_comment_more);
        tv_comment_tip = (TextView) findViewById(R.id.tv_comment_tip);

        tv_post = (TextView) findViewById(R.id.tv_post);
        et_post = (EditText) findViewById(R.id.et_post);

        // All of these listeners lead to this activity's onClick, which tells the views apart by
        // identity, so each view registered here needs a matching branch there.
        img_guanzhu.setOnClickListener(this);
        img_xihuan.setOnClickListener(this);
        img_sixin.setOnClickListener(this);
        img_refresh.setOnClickListener(this);
        tv_post.setOnClickListener(this);
        tv_comment_more.setOnClickListener(this);

        tv_like_num = (TextView) findViewById(R.id.tv_like_num);

        layout_buzz = (LinearLayout) findViewById(R.id.layout_buzz);
        layout_info_mybuzz = (LinearLayout) findViewById(R.id.layout_info_mybuzz);
        tv_buzz_more = (TextView) findViewById(R.id.tv_buzz_more);
        tv_mybuzz_tip = (TextView) findViewById(R.id.tv_mybuzz_tip);
        tv_buzz_more.setOnClickListener(this);

        // Both picture areas become squares as wide as the screen, e.g. 1080 by 1080 pixels on a
        // display 1080 pixels wide.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenWidth, ScreenWidth);
        layout_picture.setLayoutParams(params);
        layout_picture_noinfo.setLayoutParams(params);
    }

    /**
     * 设置用户详细信息
     */
    private void setView() {

        // A null or empty photo list shows the no-photo area in place of the pager.
        if (userInfo.photos != null && userInfo.photos.size() > 0) {

            layout_picture.setVisibility(View.VISIBLE);
            layout_picture_noinfo.setVisibility(View.GONE);

            // The pager is also forced to a ScreenWidth square to match its container.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenWidth, ScreenWidth);
            viewpager.setLayoutParams(params);

            // One ImageView is made per photo in advance, and Picasso fills each one
            // asynchronously. The adapter then only attaches and detaches these same views.
            List<ImageView> mListViews = new ArrayList<ImageView>();
            for (int i = 0; i < userInfo.photos.size(); i++) {
                PhotoInfo model = userInfo.photos.get(i);
                ImageView imageView = new ImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Picasso.with(mContext).load(model.url).into(imageView);
                mListViews.add(imageView);
            }

            MyViewPagerAdapter adapter = new MyViewPagerAdapter(mListViews);
            viewpager.setAdapter(adapter);
            // The limit equals the photo count, so the pager keeps all pages attached instead of
            // destroying and rebuilding them while the user swipes.
            viewpager.setOffscreenPageLimit(userInfo.photos.size());

            // A new adapter starts on the first photo.
            currentIndex = 0;
            // Draws the first set of dots, with the first dot highlighted.
            setView_poing(userInfo.photos.size());
            viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // Each page change redraws every dot. For example, with 4 photos and position
                    // 2, the third dot is white and the other three are black.
                    currentIndex = position;
                    setView_poing(userInfo.photos.size());
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

        } else {
            layout_picture.setVisibility(View.GONE);
            layout_picture_noinfo.setVisibility(View.VISIBLE);
        }

        // Shows the fetched nickname; the title bar keeps the one from the Intent.
        tv_name.setText(userInfo.nickname);

        // Only 1, 2 and 3 set an icon; any other value leaves whatever image img_sex already
        // showed.
        if (userInfo.gender == 1) {
            img_sex.setImageResource(R.mipmap.male);
        } else if (userInfo.gender == 2) {
            img_sex.setImageResource(R.mipmap.female);
        } else if (userInfo.gender == 3) {
            img_sex.setImageResource(R.mipmap.couple);
        }

        // Values other than 0 and 1 leave the badge's visibility unchanged.
        if (userInfo.verified == 0) {
            img_verified.setVisibility(View.GONE);
        } else if (userInfo.verified == 1) {
            img_verified.setVisibility(View.VISIBLE);
        }

        if (userInfo.plus != null) {
            // Appending "" turns the int into a String. Passing a bare int to setText would make
            // Android treat it as a string resource id.
            tv_like_num.setText(userInfo.plus.like_num + "");
        }

        // A missing country, state or city becomes an empty string, so GetUserInfoByCondition_1
        // never gets null for these three names.
        String country_name = "";
        String state_name = "";
        String city_name = "";

        if (userInfo.country != null) {
            country_name = userInfo.country.name;
        }
        if (userInfo.state != null) {
            state_name = userInfo.state.name;
        }
        if (userInfo.city != null) {
            city_name = userInfo.city.name;
        }
        // birth and the three place names are combined into one line by MarketUtils.
        tv_info.setText(MarketUtils.GetUserInfoByCondition_1(mContext, userInfo.birth, country_name, state_name, city_name));

        // 0 hides the row; any other value is turned into text by MarketUtils.
        if (userInfo.sexuality == 0) {
            tv_xingquxiang.setVisibility(View.GONE);
        } else {
            tv_xingquxiang.setVisibility(View.VISIBLE);
            tv_xingquxiang.setText(MarketUtils.GetUserSexualityByInt(mContext, userInfo.sexuality));
        }

        // Height hides its row when it is 0. Body type, smoking and drinking instead show "-" for
        // 0, so those three rows stay visible.
        if (userInfo.plus != null) {

            if (userInfo.plus.height == 0) {
                tv_shengao.setVisibility(View.GONE);
            } else {
                tv_shengao.setVisibility(View.VISIBLE);
                tv_shengao.setText(MarketUtils.GetUserHeightByInt(mContext, userInfo.plus.height));
            }

            if (userInfo.plus.body_type == 0) {
                tv_body_type.setText("-");
            } else {
                tv_body_type.setText(MarketUtils.GetUserBodyTypeByInt(mContext, userInfo.plus.body_type));
            }

            if (userInfo.plus.smoking == 0) {
                tv_smoking.setText("-");
            } else {
                tv_smoking.setText(MarketUtils.GetUserSmokingByInt(mContext, userInfo.plus.smoking));
            }

            if (userInfo.plus.drinking == 0) {
                tv_drinking.setText("-");
            } else {
                tv_drinking.setText(MarketUtils.GetUserDrinkingByInt(mContext, userInfo.plus.drinking));
            }

            // The bio is set as plain text, with no HTML parsing.
            tv_about_me.setText(userInfo.plus.bio);

            // An empty date_idea hides the whole date-idea block, label included.
            if (userInfo.plus.date_idea.equals("")) {
                layout_date_idea.setVisibility(View.GONE);
            } else {
                layout_date_idea.setVisibility(View.VISIBLE);
                tv_date_idea.setText(userInfo.plus.date_idea);
            }
        } else {
            // With no plus data, each field that depends on plus goes back to its empty state.
            // tv_about_me and tv_like_num keep whatever they showed before.
            tv_shengao.setVisibility(View.GONE);
            tv_body_type.setText("-");
            tv_smoking.setText("-");
            tv_drinking.setText("-");
            layout_date_idea.setVisibility(View.GONE);
        }


        // 0 hides the relationship row; other values go through MarketUtils.
        if (userInfo.relationship == 0) {
            tv_danshen.setVisibility(View.GONE);
        } else {
            tv_danshen.setVisibility(View.VISIBLE);
            tv_danshen.setText(MarketUtils.GetUserRelationshipByInt(mContext, userInfo.relationship));
        }

        // When lookfor is null, tv_look_for keeps its current visibility and text.
        if (userInfo.lookfor != null) {
            String lookingfor = userInfo.lookfor.dating_type;
            int min = userInfo.lookfor.min_age;
            int max = userInfo.lookfor.max_age;

            if (lookingfor.equals("")) {
                tv_look_for.setVisibility(View.GONE);
            } else {
                tv_look_for.setVisibility(View.VISIBLE);
                // The text from MarketUtils is parsed as HTML, so it can carry styling markup.
                tv_look_for.setText(Html.fromHtml(MarketUtils.GetUserLookingfor(mContext, lookingfor, min, max)));
            }
        }


        // Each fetch resets the bookmark icon to the server's state; only 0 and 1 change it.
        if (userInfo.is_bookmarked == 0) {
            img_guanzhu.setImageResource(R.mipmap.userpage_guanzhu_off);
        } else if (userInfo.is_bookmarked == 1) {
            img_guanzhu.setImageResource(R.mipmap.userpage_guanzhu_on);
        }

        // Same for the like icon: 0 shows the off image and 1 the on image.
        if (userInfo.is_liked == 0) {
            img_xihuan.setImageResource(R.mipmap.userpage_like_off);
        } else if (userInfo.is_liked == 1) {
            img_xihuan.setImageResource(R.mipmap.userpage_like_on);
        }

        // Comments and moments are rebuilt last, from the same userInfo.
        setView_comment();

        setView_memont();
    }

    /**
     * Pages over a fixed list of ImageViews made in advance. The object for each page is the view
     * itself, which is why isViewFromObject compares by identity.
     */
    public class MyViewPagerAdapter extends PagerAdapter {

        private List<ImageView> mListViews;

        public MyViewPagerAdapter(List<ImageView> mListViews) {
            this.mListViews = mListViews;
        }

        /**
         * Empty on purpose of this adapter: any saved pager state handed back is ignored.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Removes the page's view from the pager; the view stays in mListViews, so instantiateItem
         * can attach it again later.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Attaches the ready-made view for this position and returns that same view as the
            // page key.
            container.addView(mListViews.get(position), 0);

            return mListViews.get(position);
        }

        @Override
        public int getCount() {
            // One page per photo view.
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private void setView_comment() {

        // The rows come from the comments embedded in the fetched profile.
        CommentInfoList commentInfoList = userInfo.comments;

        if (commentInfoList != null && commentInfoList.comments != null) {

            // A null list and an empty list both hide the section and show tv_comment_tip.
            if (commentInfoList.comments.size() > 0) {
                layout_comments.setVisibility(View.VISIBLE);
                tv_comment_tip.setVisibility(View.GONE);

                LayoutInflater _mInflater = LayoutInflater.from(mContext);
                // Clears rows from an earlier fetch, so the reload after posting does not show
                // them twice.
                layout_comments_info.removeAllViewsInLayout();
                for (int i = 0; i < commentInfoList.comments.size(); i++) {
                    final CommentInfo model = commentInfoList.comments.get(i);
                    View convertView = _mInflater.inflate(R.layout.item_user_comment, null);
                    LinearLayout layout_item = (LinearLayout) convertView.findViewById(R.id.layout_item);
                    ImageView img_head = (ImageView) convertView.findViewById(R.id.img_head);
                    TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                    TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);

                    // With no user or an empty photo_url, img_head keeps the layout's own image.
                    // Otherwise Picasso shows head_default while loading and crops the result to a
                    // circle.
                    if (model.user != null) {
                        if (!model.user.photo_url.equals("")) {
                            Picasso.with(mContext).load(model.user.photo_url).placeholder(R.mipmap.head_default)
                                    .transform(new CircleTransform()).into(img_head);
                        }
                    }
                    // The nickname and comment are HTML-escaped before being wrapped in markup, so
                    // user text such as "<b>" or "&" shows literally. String.valueOf turns a null
                    // field into the text "null".
                    String tmpContent = TextUtils.htmlEncode(model.user == null ? "" : String.valueOf(model.user.nickname)) + "&nbsp;&nbsp;&nbsp;&nbsp;<font color='#848484'>" + TextUtils.htmlEncode(String.valueOf(model.comment)) + "</font>";
                    tv_name.setText(Html.fromHtml(tmpContent));
                    // created_at is formatted by MarketUtils.GetCommentShowTime.
                    tv_time.setText(MarketUtils.GetCommentShowTime(model.created_at));

                    layout_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping a row opens that commenter's page. Nothing happens when the
                            // row has no user or the commenter's id equals sp's "user_id" value.
                            if (model.user != null && sp.getInt("user_id", 0) != model.user.user_id) {
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityUserHomePage.class);
                                intent.putExtra("user_id", model.user.user_id);
                                intent.putExtra("nickname", model.user.nickname);
                                startActivity(intent);
                            }
                        }
                    });

                    // Rows are added in the order the server listed them.
                    layout_comments_info.addView(convertView);
                }

                // The link depends on the server total, not the list size. For example, total 7
                // with 5 rows shown makes it visible, while total 5 hides it.
                if (commentInfoList.total > 5) {
                    tv_comment_more.setVisibility(View.VISIBLE);
                } else {
                    tv_comment_more.setVisibility(View.GONE);
                }

            } else {
                layout_comments.setVisibility(View.GONE);
                tv_comment_tip.setVisibility(View.VISIBLE);
            }

        } else {
            layout_comments.setVisibility(View.GONE);
            tv_comment_tip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置点
     */
    private void setView_poing(int size) {
        // Rebuilds every dot instead of switching one. The shared params give each dot a 10dp
        // right margin.
        layout_pic_index.removeAllViewsInLayout();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, MarketUtils.dip2px(mContext, 10), 0);
        for (int i = 0; i < size; i++) {
            ImageView imageView = new ImageView(mContext);
            if (i == currentIndex) {
                imageView.setImageResource(R.mipmap.dian_white);
            } else {
                imageView.setImageResource(R.mipmap.dian_black);
            }
            imageView.setLayoutParams(params);
            // Dots appear in photo order, so dot i stands for page i.
            layout_pic_index.addView(imageView);
        }
    }

    private void setView_memont() {

        MomentInfoList momentInfoList = userInfo.moments;
        // Any list with at least one moment shows the section; otherwise the tip takes its place.
        if (momentInfoList != null && momentInfoList.moments.size() > 0) {

            layout_buzz.setVisibility(View.VISIBLE);
            tv_mybuzz_tip.setVisibility(View.GONE);

            // As with comments, the link follows the server total. For example, total 4 shows it
            // and total 3 hides it.
            if (userInfo.moments.total > 3) {
                tv_buzz_more.setVisibility(View.VISIBLE);
            } else {
                tv_buzz_more.setVisibility(View.GONE);
            }

            // Clears moment rows from an earlier fetch before rebuilding.
            layout_info_mybuzz.removeAllViewsInLayout();

            LayoutInflater _mInflater = LayoutInflater.from(mContext);
            // Month/day hour:minute with no year, in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");

            for (int i = 0; i < momentInfoList.moments.size(); i++) {

                MomentInfo model = momentInfoList.moments.get(i);
                View convertView = _mInflater.inflate(R.layout.item_me_buzz, null);
                TextView tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                LinearLayout layout_pic = (LinearLayout) convertView.findViewById(R.id.layout_pic);

                // model.text is parsed as HTML.
                tv_content.setText(Html.fromHtml(model.text));
                // created_at is in seconds. The cast to long comes before the multiply, so the
                // product does not overflow int; for example, 2,000,000,000 × 1000 is far beyond
                // int's range of about 2.1 billion.
                Date dt = new Date((long) model.created_at * 1000);
                tv_time.setText(sdf.format(dt));

                // Moments without photos hide the thumbnail row entirely.
                if (model.photos != null && model.photos.size() > 0) {
                    layout_pic.setVisibility(View.VISIBLE);
                    layout_pic.removeAllViewsInLayout();

                    // Each thumbnail is a 30dp square with a 10dp gap on its right, all in one
                    // row.
                    int tmpWidth = MarketUtils.dip2px(mContext, 30);

                    for (int j = 0; j < model.photos.size(); j++) {
                        ImageView imageView = new ImageView(mContext);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tmpWidth, tmpWidth);
                        params.setMargins(0, 0, MarketUtils.dip2px(mContext, 10), 0);
                        imageView.setLayoutParams(params);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        String photo_url = model.photos.get(j);

                        // An empty or null URL gets the placeholder at once, with no Picasso load.
                        if (!TextUtils.isEmpty(photo_url)) {
                            Picasso.with(mContext).load(photo_url).placeholder(R.mipmap.pic_default).into(imageView);
                        } else {
                            imageView.setImageResource(R.mipmap.pic_default);
                        }
                        layout_pic.addView(imageView);
                    }
                } else {
                    layout_pic.setVisibility(View.GONE);
                }

                layout_info_mybuzz.addView(convertView);
            }
        } else {
            // A null moments object or an empty list shows tv_mybuzz_tip instead of the section.
            layout_buzz.setVisibility(View.GONE);
            tv_mybuzz_tip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 点亮爱心，播放动画
     */
    private void StartAnim_Like() {
        // Loads userpage_anim with a linear interpolator and plays it on the overlay
        // img_xihuan_hongxin, not on the like button itself.
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.userpage_anim);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        img_xihuan_hongxin.startAnimation(operatingAnim);
    }

    /**
     * 点亮加号，播放动画
     */
    private void StartAnim_Bookmark() {
        // Same animation, played on img_guanzhu_wuxin before a bookmark or unbookmark request.
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.userpage_anim);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        img_guanzhu_wuxin.startAnimation(operatingAnim);
    }

    /**
     * 根据user_id获取用户信息
     */
    private void GetUserInfoById() {

        // The dialog opens only when showLoad is set; both callbacks stop it.
        if (showLoad && dialog_loading != null) {
            dialog_loading.create().show();
        }

        // The returned UserInfo also carries the comments and moments that setView reads.
        Call<Result<UserInfo>> call = ApiClient.getApiService().getUserInfoById(token, user_id, 1, 1);
        call.enqueue(new BaseCallback<UserInfo>() {
            @Override
            protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }

                // Each success replaces userInfo and then rebuilds every section through setView.
                userInfo = data;
                layout_info.setVisibility(View.VISIBLE);
                layout_noinfo.setVisibility(View.GONE);
                setView();
            }

            @Override
            protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                // On failure the profile is hidden and the no-data message is shown; tapping
                // img_refresh runs GetUserInfoById again with the loading dialog.
                layout_info.setVisibility(View.GONE);
                layout_noinfo.setVisibility(View.VISIBLE);
                tv_message.setText(getResources().getString(R.string.no_data));
            }
        });
    }

    /**
     * 屏蔽用户
     */
    private void BlockUser() {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }

        // Shows the loading dialog for the duration of the request.
        Call<Result<Void>> call = ApiClient.getApiService().blockUser(token, user_id);
        call.enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                // The local flag changes only after the server confirms, so the next
                // TopRightButtonClick passes the new state to PopWindow_OperateUser. The broadcast
                // carries this user id and the new state.
                userInfo.is_blocked = 1;
                Intent intent = new Intent("com.syvetor.nsaster.blockuser");
                intent.putExtra("is_blocked", 1);
                intent.putExtra("user_id", user_id);
                sendBroadcast(intent);
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                // On failure this stops the dialog and hands off to BaseCallback's default
                // handling; is_blocked is left unchanged.
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * 取消屏蔽用户
     */
    private void UnBlockUser() {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }

        // Same steps as BlockUser, but a success sets is_blocked to 0 and broadcasts 0.
        Call<Result<Void>> call = ApiClient.getApiService().unblockUser(token, user_id);
        call.enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {

                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                userInfo.is_blocked = 0;
                Intent intent = new Intent("com.syvetor.nsaster.blockuser");
                intent.putExtra("is_blocked", 0);
                intent.putExtra("user_id", user_id);
                sendBroadcast(intent);
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * 举报用户
     */
    private void ReportUser() {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }

        // Sends the reason the report dialog last stored; the receiver calls this only after
        // checking that the reason is not empty.
        Call<Result<Void>> call = ApiClient.getApiService().reportUser(token, user_id, reason);
        call.enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                // Reporting changes no local state; only a Toast confirms it.
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * 喜欢用户
     */
    private void LikeUser() {

        // No loading dialog here: the click handler has already disabled img_xihuan and played the
        // animation, and both callbacks enable it again.
        Call<Result<LikeUserInfo>> call = ApiClient.getApiService().likeUser(token, user_id);
        call.enqueue(new BaseCallback<LikeUserInfo>() {
            @Override
            protected void onSuccess(Call<Result<LikeUserInfo>> call, LikeUserInfo model) {
                img_xihuan.setClickable(true);
                // Reaching the low-like threshold shows the alert but does not return, so the like
                // is still recorded below. require_vip instead returns before any state changes.
                if (model.left_like_num == model.alert_low_like_num) {
                    Dialog_Like_Alert.Builder builder = new Dialog_Like_Alert.Builder(mContext, model.total_like_num, model.alert_low_like_num);
                    builder.setCannel(true);
                    builder.create().show();
                } else if (model.require_vip == 1) {
                    // With Google Play support the user is sent to ActivityPayVIP at index 0;
                    // otherwise a dialog with zhifu_tip and a single dismiss button appears.
                    if (MarketUtils.CheckSupportGooglePlay(mContext)) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ActivityPayVIP.class);
                        intent.putExtra("index", 0);
                        startActivity(intent);
                    } else {
                        Dialog_Model.Builder builder_2 = new Dialog_Model.Builder(mContext);
                        builder_2.setCannel(true);
                        builder_2.setMessage(getResources().getString(R.string.zhifu_tip));
                        builder_2.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        builder_2.create().show();
                    }
                    return;
                }
                // Marks the profile liked and switches the icon, then broadcasts sparks_remove
                // with this user id and a refreshlikelist action.
                userInfo.is_liked = 1;
                img_xihuan.setImageResource(R.mipmap.userpage_like_on);
                Intent intent = new Intent();
                intent.setAction("com.syvetor.nsaster.sparks_remove");
                intent.putExtra("user_id", user_id);
                sendBroadcast(intent);

                Intent refreshLikeListIntent = new Intent();
                refreshLikeListIntent.setAction("com.syvetor.nsaster.refreshlikelist");
                sendBroadcast(refreshLikeListIntent);
            }

            @Override
            protected void onFail(Call<Result<LikeUserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<LikeUserInfo>> response) {
                img_xihuan.setClickable(true);
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * 收藏用户
     */
    private void BookMarkUser() {
        // Disabled before the request and enabled again in both callbacks.
        img_guanzhu.setClickable(false);
        Call<Result<Void>> call = ApiClient.getApiService().bookmarkUser(token, user_id);
        call.enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {

                img_guanzhu.setClickable(true);
                // The flag and icon change only on success, so a failure leaves is_bookmarked and
                // the icon as they were.
                userInfo.is_bookmarked = 1;
                img_guanzhu.setImageResource(R.mipmap.userpage_guanzhu_on);

                // Sent through mContext, which is this activity, so it matches a plain
                // sendBroadcast.
                Intent intent = new Intent();
                intent.setAction("com.syvetor.nsaster.refreshbookmarklist");
                mContext.sendBroadcast(intent);
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {

                img_guanzhu.setClickable(true);
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * 取消收藏用户
     */
    private void UnBookMarkUser() {
        // Reverse of BookMarkUser: a success sets is_bookmarked to 0 and shows the off icon.
        img_guanzhu.setClickable(false);
        Call<Result<Void>> call = ApiClient.getApiService().unbookmarkUser(token, user_id);
        call.enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {

                img_guanzhu.setClickable(true);
                userInfo.is_bookmarked = 0;
                img_guanzhu.setImageResource(R.mipmap.userpage_guanzhu_off);
                Intent intent = new Intent();
                intent.setAction("com.syvetor.nsaster.refreshbookmarklist");
                mContext.sendBroadcast(intent);
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                img_guanzhu.setClickable(true);
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * 发表评论
     */
    private void SendComment(String comment) {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        // Posts the comment text for this profile's user_id.
        Call<Result<Void>> call = ApiClient.getApiService().postComment(token, comment, user_id);
        call.enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }

                // Reloads the profile without the loading dialog so the new comment appears. The
                // input is cleared only on success, so a failed post keeps the typed text.
                showLoad = false;
                et_post.setText("");
                GetUserInfoById();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    @Override
    public void TopLeftButtonClick() {
        // The top-left button and the back key both just close this page.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly; every other key goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void TopRightButtonClick() {
        // Does nothing until the first fetch succeeds. The popup gets the current is_blocked so it
        // can offer block or unblock.
        if (userInfo != null) {
            PopWindow_OperateUser pop = new PopWindow_OperateUser(this, userInfo.is_blocked);
            pop.showPopupWindow(layout_bottom);
        }
    }

    @Override
    public void onClick(View v) {

        if (v == img_xihuan) {

            // An already liked profile only gets a Toast; unliking is not offered.
            if (userInfo.is_liked == 0) {
                // sp's "left_like_num" reads as 0 when absent, and 0 sends the user down the
                // payment route instead of liking.
                if (sp.getInt("left_like_num", 0) == 0) {
                    if (MarketUtils.CheckSupportGooglePlay(mContext)) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ActivityPayVIP.class);
                        intent.putExtra("index", 0);
                        startActivity(intent);
                    } else {
                        Dialog_Model.Builder builder_1 = new Dialog_Model.Builder(mContext);
                        builder_1.setCannel(true);
                        builder_1.setMessage(getResources().getString(R.string.zhifu_tip));
                        builder_1.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        builder_1.create().show();
                    }
                } else {
                    // Disabling the button stops repeated taps from queuing more requests during
                    // the delay; LikeUser enables it again in both callbacks.
                    img_xihuan.setClickable(false);
                    StartAnim_Like();
                    // The 800 ms delay lets the like animation run before the request is sent.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            LikeUser();
                        }
                    }, 800);
                }
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.like_tip_1), Toast.LENGTH_SHORT).show();
            }

        } else if (v == img_guanzhu) {

            // Both states play the same animation and, after 800 ms, send the opposite request.
            // Values other than 0 and 1 do nothing.
            if (userInfo.is_bookmarked == 0) {
                img_guanzhu.setClickable(false);
                StartAnim_Bookmark();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        BookMarkUser();
                    }
                }, 800);
            } else if (userInfo.is_bookmarked == 1) {
                img_guanzhu.setClickable(false);
                StartAnim_Bookmark();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        UnBookMarkUser();
                    }
                }, 800);
            }

        } else if (v == img_sixin) {

            Intent intent = new Intent();
            intent.setClass(mContext, ActivityMessage.class);
            // Passes the fetched profile's id and status flags to ActivityMessage. photo_url is
            // added only when there is at least one photo, and it is the first one.
            intent.putExtra("user_id", userInfo.user_id);
            intent.putExtra("nickname", userInfo.nickname);
            if (userInfo.photos != null && userInfo.photos.size() > 0) {
                intent.putExtra("photo_url", userInfo.photos.get(0).url);
            }
            intent.putExtra("is_vip", userInfo.is_vip);
            intent.putExtra("is_mutual_like", userInfo.is_mutual_like);
            intent.putExtra("is_other_side_sent", userInfo.is_other_side_sent);
            intent.putExtra("is_blocked", userInfo.is_blocked);
            startActivity(intent);
        } else if (v == img_refresh) {

            // A manual retry shows the loading dialog again.
            showLoad = true;
            GetUserInfoById();

        } else if (v == tv_post) {

            // The text is trimmed before checking. Empty input shows a tip, and more than 200
            // characters shows a length tip; for example, 201 characters are rejected, while
            // exactly 200 are sent.
            String comment = et_post.getEditableText().toString().trim();
            if (comment.equals("")) {
                Toast.makeText(mContext, getResources().getString(R.string.comments_empty_tip), Toast.LENGTH_SHORT).show();
                return;
            }
            if (comment.length() > 200) {
                Toast.makeText(mContext, getResources().getString(R.string.comments_length_tip), Toast.LENGTH_SHORT).show();
                return;
            }

            SendComment(comment);

        } else if (v == tv_comment_more) {

            Intent intent = new Intent();
            intent.setClass(this, ActivityComment.class);
            // Both "more" links pass the page's user_id from the Intent, not userInfo.user_id.
            intent.putExtra("user_id", user_id);
            startActivity(intent);
        } else if (v == tv_buzz_more) {

            Intent intent = new Intent();
            intent.setClass(this, ActivityMyBuzz.class);
            intent.putExtra("user_id", user_id);
            startActivity(intent);
        }
    }

    // 广播接收者，获取并处理广播信息
    public class MyBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions registered in onResume arrive here.
            String action = intent.getAction();
            if (action.equals("com.syvetor.nsaster.userpage_block")) {
                // Blocking asks first in a dialog that cannot be cancelled; when is_blocked is 1,
                // unblocking runs at once with no dialog.
                if (userInfo.is_blocked == 0) {
                    Dialog_Model.Builder builder = new Dialog_Model.Builder(ActivityUserHomePage.this);
                    builder.setCannel(false);
                    builder.setTitle(getResources().getString(R.string.block_title));
                    builder.setMessage(getResources().getString(R.string.block_msg));
                    builder.setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setPositiveButton(getResources().getString(R.string.submit),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The request starts and the dialog closes; is_blocked changes
                                    // only when BlockUser succeeds.
                                    BlockUser();
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                } else if (userInfo.is_blocked == 1) {
                    UnBlockUser();
                }
            } else if (action.equals("com.syvetor.nsaster.userpage_report")) {
                // The report dialog cannot be cancelled; only its two buttons close it.
                final Dialog_Report.Builder builder = new Dialog_Report.Builder(
                        ActivityUserHomePage.this);
                builder.setCannel(false);
                builder.setNegativeButton(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // A null or empty reason leaves the dialog open and sends nothing. Only a
                        // non-empty reason calls ReportUser and closes the dialog.
                        reason = builder.GetReportMessage();
                        if (!(reason == null || reason.equals(""))) {
                            ReportUser();
                            dialog.dismiss();
                        }

                    }
                });
                builder.create().show();
            }
        }
    }
}
