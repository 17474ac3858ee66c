/*
 * Declares the app's server endpoints as Retrofit methods, each returning a Call whose body is
 * wrapped in Result, so BaseCallback can separate a status-200 reply from a failure and give only
 * data to onSuccess. No request is sent until a Call is executed or enqueued. Most endpoints carry
 * the session under a parameter named token, as a query parameter on GET or a form field on
 * @FormUrlEncoded POST. RevokeTokenInterceptor finds and replaces the token by exactly that name
 * when it retries after a refresh, so a new endpoint must keep the name. Paged lists take page and
 * per_page.
 */
package com.syvetor.nsaster.net;

import com.syvetor.nsaster.model.AppVersion;
import com.syvetor.nsaster.model.BuzzInfoList;
import com.syvetor.nsaster.model.City;
import com.syvetor.nsaster.model.CommentInfoList;
import com.syvetor.nsaster.model.Country;
import com.syvetor.nsaster.model.LikeUserInfo;
import com.syvetor.nsaster.model.LocationInfo;
import com.syvetor.nsaster.model.MessageInfoList;
import com.syvetor.nsaster.model.MessageInfoSubList;
import com.syvetor.nsaster.model.MomentInfoList;
import com.syvetor.nsaster.model.OrderInfo;
import com.syvetor.nsaster.model.PurchaseInfoList;
import com.syvetor.nsaster.model.State;
import com.syvetor.nsaster.model.TokenInfo;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.model.UserInfoList;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit builds the implementation from these annotations; the methods share no state, and
 * Result<Void> marks calls whose reply carries only status and result, never data.
 */
public interface ApiService {

    /******************************************* app 相关 ***************************************/
    @GET("v1/app/check_version")
    Call<Result<AppVersion>> checkAppversion(@Query("token") String token);

    /**
     * Sends one product_id with the token and gets an OrderInfo back; the path is matched as
     * written, so it must stay exactly as the server names it.
     */
    @GET("v1/app/phurcase")
    Call<Result<OrderInfo>> requestPay(@Query("token") String token
            , @Query("product_id") String product_id);

    /**
     * The purchase data, its signature and a transaction id all go as query parameters; the reply
     * has no data, so success is known only from Result status 200.
     */
    @GET("v1/app/google_in_app_phurcase")
    Call<Result<Void>> VerifyGooglePay(@Query("token") String token
            , @Query("purchase_data") String purchase_data
            , @Query("signature") String signature
            , @Query("trx_id") String trx_id
    );

    /**
     * Returns the purchasable VIP products as one PurchaseInfoList, with no paging.
     */
    @GET("v1/app/vip_products")
    Call<Result<PurchaseInfoList>> getVIPLevel(@Query("token") String token);


    /******************************************* user 相关 ***************************************/
    @GET("v1/user/login")
    Call<Result<UserInfo>> loginUser(@Query("email") String email
            , @Query("pass") String pass
            , @Query("nonce") String nonce
            , @Query("include_comments") int include_comments
            , @Query("include_moments") int include_moments);

    /**
     * The only form POST here sent without a token; it returns the new UserInfo. Gender, sexuality
     * and looking_for_gender are int codes, location goes both as country, state and city ids and
     * as GPS strings, and birth is a String.
     */
    @FormUrlEncoded
    @POST("v1/user/create")
    Call<Result<UserInfo>> createUser(@Field("gender") int gender
            , @Field("sexuality") int sexuality
            , @Field("looking_for_gender") int looking_for_gender
            , @Field("nickname") String nickname
            , @Field("country_id") String country_id
            , @Field("state_id") String state_id
            , @Field("city_id") String city_id
            , @Field("birth") String birth
            , @Field("email") String email
            , @Field("password") String password
            , @Field("gps_lon") String gps_lon
            , @Field("gps_lat") String gps_lat);

    /**
     * Sends only the token; the reply has no data.
     */
    @GET("v1/user/logout")
    Call<Result<Void>> logout(@Query("token") String token);

    /**
     * Same path as resetPwd; the two differ only in whether code and password are sent along with
     * the email.
     */
    @GET("v1/user/reset_password")
    Call<Result<Void>> resetPwdSendCode(@Query("email") String email);

    @GET("v1/user/reset_password")
    Call<Result<Void>> resetPwd(@Query("email") String email
            , @Query("code") String code
            , @Query("password") String password);

    /**
     * Sends the token with its secret and returns a TokenInfo.
     */
    @GET("v1/user/revoke_token")
    Call<Result<TokenInfo>> revokeToken(@Query("token") String token
            , @Query("secret") String secret);

    /**
     * Finds the user by token alone, while getUserInfoById adds a user_id; both take the same
     * include_comments and include_moments ints as loginUser.
     */
    @GET("v1/user")
    Call<Result<UserInfo>> getUserInfo(@Query("token") String token
            , @Query("include_comments") int include_comments
            , @Query("include_moments") int include_moments);

    @GET("v1/user/info")
    Call<Result<UserInfo>> getUserInfoById(@Query("token") String token
            , @Query("user_id") int user_id
            , @Query("include_comments") int include_comments
            , @Query("include_moments") int include_moments);

    /**
     * The old email and the password must be sent along with the new email.
     */
    @GET("v1/user/change_email")
    Call<Result<Void>> changeEmail(@Query("token") String token
            , @Query("old_email") String old_email
            , @Query("new_email") String new_email
            , @Query("password") String password);

    /**
     * The old password is required with the new one.
     */
    @GET("v1/user/change_password")
    Call<Result<Void>> changePassword(@Query("token") String token
            , @Query("old_password") String old_password
            , @Query("new_password") String new_password);

    /**
     * The password is sent again before the account is set disabled.
     */
    @GET("v1/user/set_disabled")
    Call<Result<Void>> disableAccount(@Query("token") String token
            , @Query("password") String password);


    /**
     * Paired with unblockUser; both name the other user by the numeric to_id.
     */
    @GET("v1/user/block")
    Call<Result<Void>> blockUser(@Query("token") String token
            , @Query("to_id") int to_id);

    @GET("v1/user/unblock")
    Call<Result<Void>> unblockUser(@Query("token") String token
            , @Query("to_id") int to_id);


    /**
     * Paired with unbookmarkUser, with the same to_id argument.
     */
    @GET("v1/user/bookmark")
    Call<Result<Void>> bookmarkUser(@Query("token") String token
            , @Query("to_id") int to_id);

    @GET("v1/user/unbookmark")
    Call<Result<Void>> unbookmarkUser(@Query("token") String token
            , @Query("to_id") int to_id);


    // 获取 like_me_list ，也就是 like me 列表
    @GET("v2/user/like_me_list")
    Call<Result<UserInfoList>> queryLikeYouUsers(@Query("token") String token
            , @Query("page") int page
            , @Query("per_page") int per_page);


    /**
     * Reads the v1 like_list, while queryLikeYouUsers reads the v2 like_me_list; both page with
     * page and per_page.
     */
    @GET("v1/user/like_list")
    Call<Result<UserInfoList>> queryYouLikeUsers(@Query("token") String token
            , @Query("page") int page
            , @Query("per_page") int per_page);

    /**
     * Pages the block list that blockUser and unblockUser change.
     */
    @GET("v1/user/block_list")
    Call<Result<UserInfoList>> queryBlockUserList(@Query("token") String token
            , @Query("page") int page
            , @Query("per_page") int per_page);

    /**
     * Pages the bookmark list that bookmarkUser and unbookmarkUser change.
     */
    @GET("v1/user/bookmark_list")
    Call<Result<UserInfoList>> queryBookMarkList(@Query("token") String token
            , @Query("page") int page
            , @Query("per_page") int per_page);

    /**
     * min_age ：最小年纪
     * max_age ：最大年纪
     * activity ：在线状态
     */
    @GET("v2/user/search")
    Call<Result<UserInfoList>> searchUserMain(@Query("token") String token
            , @Query("gender") int gender
            , @Query("lookfor_gender") int lookfor_gender
            , @Query("country_id") String country_id
            , @Query("state_id") String state_id
            , @Query("city_id") String city_id
            , @Query("min_age") int min_age
            , @Query("max_age") int max_age
            , @Query("activity") int activity
            , @Query("page") int page
            , @Query("per_page") int per_page
    );


    /**
     * Same Java name as the search method above but a separate overload: with only a token it
     * reaches the recommended endpoint and gets a plain List<UserInfo> rather than a paged
     * UserInfoList.
     */
    @GET("v1/user/recommended")
    Call<Result<List<UserInfo>>> searchUserMain(@Query("token") String token);


    /**
     * Takes the same filters as the v2 search overload (gender codes, location ids, age range,
     * activity, paging) but calls the v1 newest endpoint.
     */
    @GET("v1/user/newest")
    Call<Result<UserInfoList>> queryNewest(@Query("token") String token
            , @Query("gender") int gender
            , @Query("lookfor_gender") int lookfor_gender
            , @Query("country_id") String country_id
            , @Query("state_id") String state_id
            , @Query("city_id") String city_id
            , @Query("min_age") int min_age
            , @Query("max_age") int max_age
            , @Query("activity") int activity
            , @Query("page") int page
            , @Query("per_page") int per_page
    );

    /**
     * Hides to_id from the like list; deleteLikeYouList does the same for the like-me list.
     */
    @GET("v1/user/hide_like")
    Call<Result<Void>> deleteYouLikeList(@Query("token") String token
            , @Query("to_id") int to_id);

    @GET("v1/user/hide_like_me")
    Call<Result<Void>> deleteLikeYouList(@Query("token") String token
            , @Query("to_id") int to_id);


    // 获取短信列表, 一级
    @GET("v2/user/convs")
    Call<Result<MessageInfoList>> queryMessageList(@Query("token") String token
            , @Query("page") int page
            , @Query("per_page") int per_page);


    // 获取短信列表, 二级
    @GET("v2/user/conv")
    Call<Result<MessageInfoSubList>> queryMessageSubList(@Query("token") String token
            , @Query("page") int page
            , @Query("per_page") int per_page
            , @Query("with_id") int with_id
            , @Query("min_id") int min_id
    );

    /**
     * Both this and markRead take a conv_id, not the with_id user id that queryMessageSubList
     * pages by.
     */
    @GET("v1/user/delete_conv")
    Call<Result<Void>> deleteMessage(@Query("token") String token
            , @Query("conv_id") int conv_id);

    @GET("v1/user/mark_read_conv")
    Call<Result<Void>> markRead(@Query("token") String token
            , @Query("conv_id") int conv_id);

    /**
     * Returns the moments of user_id as a MomentInfoList, paged with page and per_page.
     */
    @GET("v1/user/moment_list")
    Call<Result<MomentInfoList>> queryMyBuzz(@Query("token") String token
            , @Query("page") int page
            , @Query("per_page") int per_page
            , @Query("user_id") int user_id
    );

    /**
     * Text and up to three photos go as String form fields, not multipart parts.
     */
    @FormUrlEncoded
    @POST("v1/user/moment")
    Call<Result<Void>> postMoment(@Field("token") String token
            , @Field("moment") String moment
            , @Field("photo_1") String photo_1
            , @Field("photo_2") String photo_2
            , @Field("photo_3") String photo_3);

    /**
     * Deletes one moment by moment_id.
     */
    @GET("v1/user/moment_delete")
    Call<Result<Void>> deleteMyBuzzById(@Query("token") String token
            , @Query("moment_id") int momentId);

    /**
     * The Java parameter comments fills the form field comment; homepage_id is the same parameter
     * queryCommentList filters by.
     */
    @FormUrlEncoded
    @POST("v1/user/comment")
    Call<Result<Void>> postComment(@Field("token") String token
            , @Field("comment") String comments
            , @Field("homepage_id") int homepage_id);

    /**
     * Besides page and per_page it takes min_comment_id, as queryMessageSubList takes min_id.
     */
    @GET("v1/user/comment")
    Call<Result<CommentInfoList>> queryCommentList(@Query("token") String token
            , @Query("page") int page
            , @Query("per_page") int per_page
            , @Query("min_comment_id") int min_comment_id
            , @Query("homepage_id") int homepage_id);

    /**
     * Pages the buzz feed as a BuzzInfoList.
     */
    @GET("v1/user/buzz")
    Call<Result<BuzzInfoList>> queryBuzz(@Query("token") String token
            , @Query("page") int page
            , @Query("per_page") int per_page);

    /**
     * Form POST to v2 with the reported user's to_id and a free-text reason.
     */
    @FormUrlEncoded
    @POST("v2/user/report")
    Call<Result<Void>> reportUser(@Field("token") String token
            , @Field("to_id") int to_id
            , @Field("reason") String reason);

    /**
     * type names which push setting changes and value is its new int state.
     */
    @GET("v1/user/push_switch")
    Call<Result<Void>> pushSwitch(@Query("token") String token
            , @Query("type") String type
            , @Query("value") int value);

    /**
     * Sends free-text feedback as a form field.
     */
    @FormUrlEncoded
    @POST("v1/user/feedback")
    Call<Result<Void>> feedBack(@Field("token") String token, @Field("content") String content);

    /**
     * Rewrites the basic profile in one form POST; height, body_type, smoking, drinking and
     * relationship are int codes.
     */
    @FormUrlEncoded
    @POST("v2/user/update/basic")
    Call<Result<Void>> updateUserBasicInfo(@Field("token") String token
            , @Field("sexuality") int sexuality
            , @Field("nickname") String nickname
            , @Field("country_id") String country_id
            , @Field("state_id") String state_id
            , @Field("city_id") String city_id
            , @Field("birth") String birth
            , @Field("height") int height
            , @Field("body_type") int body_type
            , @Field("smoking") int smoking
            , @Field("drinking") int drinking
            , @Field("relationship") int relationship);

    /**
     * Replaces only the bio field.
     */
    @FormUrlEncoded
    @POST("v1/user/update/bio")
    Call<Result<Void>> updateUserBio(@Field("token") String token
            , @Field("bio") String bio);

    /**
     * Replaces only the date_idea field.
     */
    @FormUrlEncoded
    @POST("v1/user/update/date_idea")
    Call<Result<Void>> updateUserDateIdea(@Field("token") String token
            , @Field("date_idea") String date_idea);

    /**
     * @param dating_type : 约会形式
     * @param min_age : 最小年龄
     * @param max_age : 最大年龄
     */
    @FormUrlEncoded
    @POST("v1/user/more_details")
    Call<Result<Void>> updateUserDetails(
            @Field("token") String token
            , @Field("dating_type") String dating_type
            , @Field("min_age") int min_age
            , @Field("max_age") int max_age
            , @Field("bio") String bio
            , @Field("photo_cnt") int photo_cnt
            , @Field("photo_1") String photo_1
            , @Field("photo_2") String photo_2
            , @Field("photo_3") String photo_3
            , @Field("photo_4")String photo_4
            , @Field("photo_5") String photo_5
            , @Field("photo_6") String photo_6);

    @FormUrlEncoded
    @POST("v1/user/update/lookfor")
    Call<Result<Void>> updateUserLookfor(@Field("token") String token
            , @Field("gender") int gender
            , @Field("dating_type") String date_type
            , @Field("min_age") int minAge
            , @Field("max_age") int maxAge
    );

    /**
     * Sends the ids to delete as one delete_photo_ids string, up to six new photos as String
     * fields with their count in photo_cnt, and main_photo_index to choose the main photo.
     */
    @FormUrlEncoded
    @POST("v1/user/update/photos")
    Call<Result<Void>> updateUserPhoto(@Field("token") String token
            , @Field("delete_photo_ids") String deletePhotoIdList
            , @Field("photo_cnt") int photo_cnt
            , @Field("photo_1") String photo_1
            , @Field("photo_2") String photo_2
            , @Field("photo_3") String photo_3
            , @Field("photo_4") String photo_4
            , @Field("photo_5") String photo_5
            , @Field("photo_6") String photo_6
            , @Field("main_photo_index") int main_photo_index
    );

    /**
     * Part of a three-level lookup: listCountries needs nothing, listStates takes a country_id and
     * this takes a state_id, so a city list needs a state id first.
     */
    @GET("v1/city")
    Call<Result<List<City>>> listCities(@Query("state_id") String state_id);

    @GET("v1/country")
    Call<Result<List<Country>>> listCountries();

    @GET("v1/state")
    Call<Result<List<State>>> listStates(@Query("country_id") String country_id);

    /**
     * Takes country, state and city as names rather than ids, sends no token, and returns a
     * LocationInfo.
     */
    @GET("v1/location_lookup")
    Call<Result<LocationInfo>> locationLookup(@Query("country") String country
            , @Query("state") String state
            , @Query("city") String city);

    /**
     * Coordinates go as strings, as in createUser.
     */
    @GET("v1/user/update_gps")
    Call<Result<Void>> updateLonAndLat(@Query("token") String token
            , @Query("gps_lon") String lon
            , @Query("gps_lat") String lat);

    /**
     * Unlike the other single-user actions, the v2 like reply carries data, a LikeUserInfo.
     */
    @GET("v2/user/like")
    Call<Result<LikeUserInfo>> likeUser(@Query("token") String token
            , @Query("to_id") int to_id);

}
