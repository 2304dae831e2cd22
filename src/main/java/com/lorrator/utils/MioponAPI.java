/*
 * Models the JSON of a mobile data service's coupon, packet-log and coupon-switch endpoints with
 * Gson-mapped classes, and turns them into MB totals and chart values. Responses come either from
 * direct HTTP calls that use an access token (the deprecated methods) or from MioScraper results
 * for a stored ID and password; toHttpRes adapts the scraper result so both paths share the same
 * parsing. Each parser picks its success or failure class by HTTP status and copies that status
 * into responseCode. Static helpers then walk hdd entries and their hdu/hdo/hdx lines to sum
 * coupon volumes, order coupons by date and build graph segments.
 */
package com.lorrator.utils;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * IIJmio API V2 をたたくためのクラス
 * 認証URLは {@link MioponAPI#getAuthorizationURL(String)} で取得できる。
 */
public class MioponAPI {
    /**
     * Base for every endpoint URL below; each path is appended directly, so each starts with a
     * slash.
     */
    private static final String HOST = "https://api.iijmio.jp/mobile/d";

    /**
     * Sent both as client_id in the authorization URL and as the developer header on every direct
     * HTTP request.
     */
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CALLBACK_URL = "com.lorrator.miomix://callback";
    private static final String COUPON_URL = HOST + "/v2/coupon/";

    /**
     * Status codes that callers can compare against Response.responseCode after a request.
     */
    public static final int HS_INTERNAL_SERVER_ERROR = 500;
    public static final int HS_INVALID_TOKEN = 403;
    public static final int HS_TOO_MANY_REQUESTS = 429;
    public static final int HS_UNDER_MAINTENANCE = 503;

    /**
     * Created lazily by getHttpClient and then reused by all direct HTTP calls of this instance.
     */
    private HttpClient httpClient = null;

    /**
     * Used only by the deprecated HTTP methods; the ID and password below are used only by the
     * Context-based scraper methods.
     */
    private String mAccessToken;
    private String mMioID;
    private String mMioPassword;

    /**
     * Sets only the access token, so the ID and password stay null and any Context-based call
     * hands nulls to MioScraper.getInstance.
     */
    @Deprecated
    public MioponAPI(String accessToken) {
        setAccessToken(accessToken);
    }

    public MioponAPI(String mioID, String mioPassword) {
        setMioPassword(mioID, mioPassword);
    }

    /**
     * Builds an implicit-grant URL (response_type=token); uniqID is passed through unescaped as
     * state, so the caller should supply a URL-safe value and compare it when the callback
     * arrives.
     */
    public static String getAuthorizationURL(String uniqID) {
        return HOST+"/v1/authorization/?response_type=token&client_id=" + CLIENT_ID + "&state=" + uniqID + "&redirect_uri=" + CALLBACK_URL;
    }

    /**
     * Base for every parsed reply; JSON fields map onto the public fields by name through Gson,
     * and responseCode is filled in from the HTTP layer rather than the body.
     */
    public static class Response extends Fact {
        public String returnCode;

        /**
         * もし、サーバーへのアクセス・通信そのものが失敗した時用の、HTTPステータスコード
         */
        public int responseCode;

        public static <T extends Response> T fromHttpResponse(HttpClient.Response httpResponse, Class<T> clazz) {
            T r = Fact.fromJson(httpResponse.content, clazz);
            // An empty body parses to null; the status is reported all the same.
            if (r == null) {
                r = Fact.fromJson("{}", clazz);
            }
            // The HTTP status always overwrites any responseCode that might have come from the
            // JSON body, so isSuccess reflects the transport result.
            r.responseCode = httpResponse.responseCode;

            return r;
        }

        /**
         * サーバーからのレスポンスが返ってきているかのチェック。responseCode (200) が戻りコードに設定されていればtrue
         *
         * @return true ... responseCode (200)が戻りコードに設定されている場合
         * false ... なんらかの不具合でデータ取得自体失敗している場合。
         * ErrorやFailureに飛ぼう。
         */
        public boolean isSuccess() {
            return responseCode == HttpURLConnection.HTTP_OK;
        }

        /**
         * Parses into a plain Response, so only returnCode and responseCode are filled; the
         * coupon-switch success path uses this because that reply carries no payload fields that
         * are read.
         */
        public static Response fromHttpResponse(HttpClient.Response httpResponse) {
            return fromHttpResponse(httpResponse, Response.class);
        }
    }

    /**
     * Marker type returned for non-200 coupon replies; it does not extend CouponResponse, so
     * callers must check the type before casting to reach couponInfo.
     */
    public static class CouponResponseFailure extends Response {
    }

    public static class PacketResponseFailure extends Response {
    }

    /**
     * Parsed coupon endpoint reply: one CouponInfo per hdd service code plus any data-share
     * groups.
     */
    public static class CouponResponse extends Response {

        /**
         * 利用者が利用可能なクーポン一覧
         */
        public List<CouponInfo> couponInfo;

        /**
         * データ容量のシェアグループ情報。
         */
        public List<ShareGroup> shareGroup;

        /**
         * Hides the base one-argument parser; the declared return type is Response because a
         * non-200 status yields CouponResponseFailure instead of CouponResponse.
         */
        public static Response fromHttpResponse(HttpClient.Response httpResponse) {
            if (httpResponse.responseCode == HttpURLConnection.HTTP_OK) {
                return fromHttpResponse(httpResponse, CouponResponse.class);
            } else {
                return fromHttpResponse(httpResponse, CouponResponseFailure.class);
            }
        }

        /**
         * Linear search returning the first hdd entry whose code matches; a null couponInfo and a
         * missing code both end in InvalidServiceCodeException.
         */
        public CouponInfo hdd(String hddServiceCode) throws InvalidServiceCodeException {
            if (couponInfo != null) {
                for (CouponInfo i : couponInfo) {
                    if (i.hddServiceCode.equals(hddServiceCode)) {
                        return i;
                    }
                }
            }

            throw new InvalidServiceCodeException();
        }

        /**
         * Searches every hdd entry's lines in hdu, hdo, hdx order and returns the first line whose
         * own service code matches, throwing when none does.
         */
        public HdQInfo hdQ(String serviceCode) throws InvalidServiceCodeException {
            if (couponInfo != null) {
                for (CouponInfo ci : couponInfo) {
                    for (HdQInfo q : ci.hdQ()) {
                        if (q.getServiceCode().equals(serviceCode)) {
                            return q;
                        }
                    }
                }
            }
            throw new InvalidServiceCodeException();
        }

        /**
         * Finds the share group serving this hdd: it collects the codes of the hdd's lines, then
         * returns the coupon list of the first group whose members include any of them.
         */
        public List<Coupon> getShareGroupCouponInfoByHdd(String hddServiceCode) throws InvalidServiceCodeException {

            // Throws InvalidServiceCodeException before any group lookup when the hdd code is
            // unknown.
            CouponInfo couponInfo = hdd(hddServiceCode);

            if (shareGroup != null) {
                List<String> serviceCodes = new ArrayList<>();

                for (HdQInfo hq : couponInfo.hdQ()) {
                    serviceCodes.add(hq.getServiceCode());
                }
                // Groups are checked in list order, so if two groups share a member the earlier
                // one wins; the returned list is the group's own coupon field and can still be
                // null if the JSON omitted it.
                for (ShareGroup sg : shareGroup) {
                    if (sg.groupMember == null) {
                        continue;
                    }
                    for (String r : sg.groupMember) {
                        if (serviceCodes.contains(r)) {
                            return sg.coupon;
                        }
                    }
                }
            }

            //if returned null, the list of Coupons may be thrown NPE. Should return an empty list instead.
            return Collections.emptyList();
        }
    }

    public static class ShareGroup implements Serializable {
        public String groupName;
        public List<String> groupMember;
        public List<Coupon> coupon;
    }

    /**
     * One hdd contract: plan name, remaining MB, contract-level coupons and history, and its
     * hdu/hdo/hdx lines.
     */
    public static class CouponInfo implements Serializable {
        public String hddServiceCode;
        public String plan;
        public int remains;
        public List<Coupon> coupon;
        public List<History> history;
        public List<HdoInfo> hdoInfo;
        public List<HduInfo> hduInfo;
        public List<HdxInfo> hdxInfo;

        /**
         * Builds a new list on each call in hdu, hdo, hdx order, skipping absent kinds; changes to
         * the returned list do not touch the fields.
         */
        public Iterable<? extends HdQInfo> hdQ() {
            final LinkedList<HdQInfo> q = new LinkedList<>();
            if (hduInfo != null) {
                q.addAll(hduInfo);
            }
            if (hdoInfo != null) {
                q.addAll(hdoInfo);
            }
            if (hdxInfo != null) {
                q.addAll(hdxInfo);
            }
            return q;
        }

        /**
         * Returns {@link #remains} for the Eco Minimum plan, otherwise the sum of all coupon volumes.
         *
         * @return total coupon volume [MB]
         */
        public int getCouponTotalMB() {
            // The plan name is compared exactly, so any other spelling or case falls through to
            // summing.
            if (plan != null && plan.equals(PN_ECO_MINIMUM)) {
                return remains;
            } else {
                int result = 0;

                // Line-level coupons are added first, then contract-level ones; for example hdu
                // 500 plus hdo 200 plus an hdd coupon of 1000 gives 1700.
                for (HdQInfo h : hdQ()) {
                    if (h.coupon==null) continue;
                    for (Coupon c : h.coupon) {
                        result += c.volume;
                    }
                }

                if (coupon != null) {
                    for (Coupon c : coupon) {
                        result += c.volume;
                    }
                }

                return result;
            }
        }

        /**
         * Same search as CouponResponse.hdQ but limited to this hdd; the first match in hdu, hdo,
         * hdx order wins.
         */
        public HdQInfo hdQ(String serviceCode) throws InvalidServiceCodeException {
            for (HdQInfo i : hdQ()) {
                if (i.getServiceCode().equals(serviceCode)) {
                    return i;
                }
            }
            throw new InvalidServiceCodeException();
        }
    }

    /**
     * hdo/hdu/hdx 各サービスに共通する情報
     */
    public abstract static class HdQInfo implements Serializable {
        public boolean voice;
        public boolean sms;
        public String number;
        public String iccid;
        public boolean regulation;
        public boolean couponUse;
        public List<Coupon> coupon;
        public List<PacketLog> packetLog;

        /**
         * Each subclass returns its own kind's service-code field, which lets every search compare
         * lines of any kind through one method.
         */
        public abstract String getServiceCode();
    }

    /**
     * For coupons the sort date is the expire string.
     */
    public static class Coupon extends AbsCoupon implements Serializable {
        public String expire;

        @Override
        public String getDate() {
            return expire;
        }
    }

    /**
     * For history rows the sort date is the event date string.
     */
    public static class History extends AbsCoupon implements Serializable {
        public String date;
        public String event;

        @Override
        public String getDate() {
            return date;
        }
    }

    public static class PacketResponse extends Response {
        public List<PacketLogInfo> packetLogInfo;

        /**
         * Same status split as CouponResponse: 200 parses PacketResponse, anything else
         * PacketResponseFailure.
         */
        public static Response fromHttpResponse(HttpClient.Response httpResponse) {
            if (httpResponse.responseCode == HttpURLConnection.HTTP_OK) {
                return fromHttpResponse(httpResponse, PacketResponse.class);
            } else {
                return fromHttpResponse(httpResponse, PacketResponseFailure.class);
            }
        }

        /**
         * Searches every packet-log hdd entry's lines for the service code and throws
         * InvalidServiceCodeException when absent or when packetLogInfo is null.
         */
        public HdQInfo hdQ(String serviceCode) throws InvalidServiceCodeException {
            if (packetLogInfo != null) {
                for (PacketLogInfo pi : packetLogInfo) {
                    for (HdQInfo qi : pi.hdQ()) {
                        if (qi.getServiceCode().equals(serviceCode)) {
                            return qi;
                        }
                    }
                }
            }
            throw new InvalidServiceCodeException();
        }
    }

    public static class PacketLogInfo implements Serializable {
        public String hddServiceCode;
        public String plan;
        public List<HdoInfo> hdoInfo;
        public List<HduInfo> hduInfo;
        public List<HdxInfo> hdxInfo;

        /**
         * Fresh list in hdu, hdo, hdx order, as in CouponInfo.hdQ, so line order matches between
         * coupon and packet replies.
         */
        public List<? extends HdQInfo> hdQ() {
            final LinkedList<HdQInfo> q = new LinkedList<>();
            if (hduInfo != null) {
                q.addAll(hduInfo);
            }
            if (hdoInfo != null) {
                q.addAll(hdoInfo);
            }
            if (hdxInfo != null) {
                q.addAll(hdxInfo);
            }
            return q;
        }
    }

    public static class ServiceCodes implements Serializable {
        public String hdd;
        public String hdo;
    }

    public static class HdoInfo extends HdQInfo implements Serializable {
        public String hdoServiceCode;

        @Override
        public String getServiceCode() {
            return hdoServiceCode;
        }
    }

    public static class HduInfo extends HdQInfo implements Serializable {
        public String hduServiceCode;

        @Override
        public String getServiceCode() {
            return hduServiceCode;
        }
    }

    public static class HdxInfo extends HdQInfo implements Serializable {
        public String hdxServiceCode;

        @Override
        public String getServiceCode() {
            return hdxServiceCode;
        }
    }

    /**
     * Common type for Coupon and History so both can be listed and sorted together by getDate.
     */
    public abstract static class AbsCoupon implements Serializable {
        public String type;
        public int volume;

        public abstract String getDate();
    }

    public static class PacketLog implements Serializable {
        /**
         * A single formatter is shared by every PacketLog and reads dates as yyyyMMdd with fixed
         * US rules.
         */
        private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

        //Date format: YYYYMMDD
        public String date;
        /**
         * Daily MB counters; getCouponTotalMBWithOffset reads only withCoupon.
         */
        public int withCoupon;
        public int withoutCoupon;

        public Date getDate() {
            try {
                return dateFormat.parse(date);
            } catch (ParseException e) {
                // An unparseable date becomes the epoch instead of an exception, so callers get a
                // date that sorts before any real log date.
                return new Date(0);
            }
        }
    }

    @Deprecated
    private HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new HttpClient();
        }
        return httpClient;
    }

    /**
     * Direct GET of the coupon endpoint authorised by the stored access token; parsing follows
     * CouponResponse.fromHttpResponse.
     */
    @Deprecated
    public Response getCoupon() throws IOException {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-IIJmio-Developer", CLIENT_ID);
        headers.put("X-IIJmio-Authorization", mAccessToken);


        final HttpClient.Response response = getHttpClient().getURL(COUPON_URL, headers);

        return CouponResponse.fromHttpResponse(response);
    }


    @Deprecated
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * Credentials handed to MioScraper.getInstance on every Context-based call; changing them
     * affects later calls only.
     */
    public void setMioPassword(String mioID, String mioPassword) {
        mMioID = mioID;
        mMioPassword = mioPassword;
    }

    /**
     * Decides whether data-share is in effect for the reply by comparing contract-level
     * bundle/topup volume with line-level sim volume.
     */
    public static boolean isDataShareSet(CouponResponse couponResponse) {
        // An empty share-group list returns false at once; a null or non-empty one goes on to the
        // volume check.
        if (couponResponse.shareGroup == null || !couponResponse.shareGroup.isEmpty()) {
            // With no coupon data at all the answer is true without counting.
            if (couponResponse.couponInfo == null) return true;

            int couponVolume = 0;
            int simVolume = 0;
            for (CouponInfo c : couponResponse.couponInfo) {
                if (c == null) continue;
                if (c.coupon == null) continue;

                for (Coupon cc : c.coupon) {
                    if (cc == null) continue;
                    // Only contract-level bundle and topup coupons count here; sim coupons at this
                    // level are ignored.
                    if (CT_BUNDLE.equals(cc.type) || CT_TOPUP.equals(cc.type)) {
                        couponVolume += cc.volume;
                    }
                }

                // Only sim coupons on the lines count; for example bundle 0 and topup 0 with a
                // line sim coupon of 500 gives true, while any bundle volume above 0 gives false.
                for (HdQInfo q : c.hdQ()) {
                    if (q == null) continue;
                    if (q.coupon == null) continue;

                    for (Coupon qCoupon : q.coupon) {
                        if (qCoupon == null) continue;
                        if (CT_SIM.equals(qCoupon.type)) {
                            simVolume += qCoupon.volume;
                        }
                    }
                }
            }

            // isDataShareSet is true if the sum of "bundle" and "topup" coupon volumes is 0MB
            // while the sum of "sim" coupon volumes is not.
            return (couponVolume == 0) && simVolume != 0;
        }

        return false;
    }

    /**
     * Request body for switching coupon use per line; toJson serialises couponInfo holding a
     * single CouponInfoSimple.
     */
    public static class CouponSwitchRequest extends Fact implements Serializable {
        public List<CouponInfoSimple> couponInfo;

        /**
         * Convenience form that creates the body with one entry already set.
         */
        public CouponSwitchRequest(String serviceCode, boolean onOff) {
            setCouponOnOff(serviceCode, onOff);
        }

        public CouponSwitchRequest() {
        }

        public boolean isEmpty() {
            return couponInfo == null || couponInfo.size() <= 0;
        }

        /**
         * First match among the first entry's hdo then hdu lines; throws
         * InvalidServiceCodeException when none matches.
         */
        public HdQInfoSimple hdQ(String serviceCode) throws InvalidServiceCodeException {
            for (HdQInfoSimple o : hdQ()) {
                if (o.getServiceCode().equals(serviceCode)) {
                    return o;
                }
            }

            throw new InvalidServiceCodeException();
        }

        /**
         * Reads only the first CouponInfoSimple, and puts hdo before hdu, unlike the response
         * classes; a null couponInfo yields an empty list.
         */
        public List<HdQInfoSimple> hdQ() {
            final LinkedList<HdQInfoSimple> tmp = new LinkedList<>();

            if (couponInfo != null) {
                if (couponInfo.get(0).hdoInfo != null) {
                    tmp.addAll(couponInfo.get(0).hdoInfo);
                }
                if (couponInfo.get(0).hduInfo != null) {
                    tmp.addAll(couponInfo.get(0).hduInfo);
                }
            }

            return tmp;
        }

        /**
         * Adds or updates one line's flag; serviceCode must not be null because it is the receiver
         * of equals.
         */
        public void setCouponOnOff(String serviceCode, boolean onOff) {
            // The first call builds the single-entry structure with both lists, which the loops
            // below rely on.
            if (couponInfo == null) {
                couponInfo = new LinkedList<>();
                couponInfo.add(new CouponInfoSimple());
                couponInfo.get(0).hdoInfo = new LinkedList<>();
                couponInfo.get(0).hduInfo = new LinkedList<>();
            }

            final List<HdoInfoSimple> hdoInfo = couponInfo.get(0).hdoInfo;
            // An existing hdo or hdu entry with the same code has its flag updated in place instead
            // of a second entry being added.
            for (HdoInfoSimple h : hdoInfo) {
                if (serviceCode.equals(h.hdoServiceCode)) {
                    h.couponUse = onOff;
                    return;
                }
            }

            for (HduInfoSimple h : couponInfo.get(0).hduInfo) {
                if (serviceCode.equals(h.hduServiceCode)) {
                    h.couponUse = onOff;
                    return;
                }
            }

            // New codes are filed by prefix: those starting with hdo go to hdoInfo, all others,
            // hdx codes included, to hduInfo.
            if (serviceCode.startsWith("hdo")) {
                final HdoInfoSimple entry = new HdoInfoSimple();
                entry.hdoServiceCode = serviceCode;
                entry.couponUse = onOff;

                couponInfo.get(0).hdoInfo.add(entry);
            } else {
                final HduInfoSimple entry = new HduInfoSimple();
                entry.hduServiceCode = serviceCode;
                entry.couponUse = onOff;

                couponInfo.get(0).hduInfo.add(entry);
            }
        }
    }

    public static class HdoInfoSimple extends HdQInfoSimple implements Serializable {
        public String hdoServiceCode;

        @Override
        public String getServiceCode() {
            return hdoServiceCode;
        }
    }

    /**
     * One element of the switch body, carrying only the hdo and hdu lines.
     */
    public static class CouponInfoSimple implements Serializable {
        public List<HdoInfoSimple> hdoInfo;
        public List<HduInfoSimple> hduInfo;
    }

    /**
     * Returned for a non-200 switch reply so callers can tell it apart from the plain success
     * Response.
     */
    public static class CouponSwitchFailure extends Response implements Serializable {

    }

    /**
     * Direct PUT of the JSON body to the same coupon URL used for reading; a 200 reply is parsed
     * as a plain Response and anything else as CouponSwitchFailure.
     */
    @Deprecated
    public Response setCoupon(CouponSwitchRequest request) throws IOException {
        final HashMap<String, String> headers = new HashMap<>();
        headers.put("X-IIJmio-Developer", CLIENT_ID);
        headers.put("X-IIJmio-Authorization", mAccessToken);
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");

        final HttpClient.Response response = getHttpClient().putURL(COUPON_URL, headers, request.toJson());

        if (response.responseCode == HttpURLConnection.HTTP_OK) {
            return Response.fromHttpResponse(response);
        } else {
            return Response.fromHttpResponse(response, CouponSwitchFailure.class);
        }
    }


    @Deprecated
    public Response getPacket() throws IOException {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-IIJmio-Developer", CLIENT_ID);
        headers.put("X-IIJmio-Authorization", mAccessToken);


        // PACKET_URL is declared at the end of the class, but as a constant expression built from
        // HOST it is already set here.
        HttpClient.Response response = getHttpClient().getURL(PACKET_URL, headers);

        return PacketResponse.fromHttpResponse(response);
    }

    /**
     * Copies status and body text into the HTTP response shape so scraper results go through the
     * same status-based parsers as direct requests.
     */
    private static HttpClient.Response toHttpRes(MioScraper.Result res) {
        final HttpClient.Response r = new HttpClient.Response();
        r.responseCode = res.status;
        r.content = res.result;
        return r;
    }

    /**
     * Coupon data through MioScraper for the stored ID and password; the Context is passed
     * straight to the scraper.
     */
    public  Response getCoupon(Context context) throws IOException {
        return CouponResponse.fromHttpResponse(
                toHttpRes(MioScraper.getInstance(mMioID, mMioPassword).getCoupon(context))
        );
    }


    public Response getPacket(Context context) throws IOException {
        return PacketResponse.fromHttpResponse(
                toHttpRes(MioScraper.getInstance(mMioID, mMioPassword).getPacket(context))
        );
    }

    /**
     * Serialises the request and sends it through the scraper, then applies the same 200 split as
     * the deprecated setCoupon.
     */
    public Response setCoupon(Context context, CouponSwitchRequest request) throws IOException {
        final String json = request.toJson();
        final MioScraper.Result scraperResult = MioScraper.getInstance(mMioID, mMioPassword).setCoupon(context, json);

        final HttpClient.Response r = toHttpRes(scraperResult);

        if (r.responseCode == HttpURLConnection.HTTP_OK) {
            return Response.fromHttpResponse(r);
        } else {
            return Response.fromHttpResponse(r, CouponSwitchFailure.class);
        }
    }

    /**
     * Plan names as they appear in CouponInfo.plan; matching is exact and case-sensitive.
     */
    public static final String PN_MINIMUM_START = "Minimum Start";
    public static final String PN_LIGHT_START = "Light Start";
    public static final String PN_GIGA_PLAN = "Giga Plan";
    public static final String PN_FAMILY_SHARE = "Family Share";
    public static final String PN_ECO_MINIMUM = "Eco Minimum";
    public static final String PN_ECO_STANDARD = "Eco Standard";

    /**
     * Fixed monthly allowance per plan name in MB.
     */
    public static int getMonthlyAllowanceMegaBytes(String planName) {
        // A missing plan name gets 1000 MB, unlike unknown names, which get the 3072 MB fallback
        // below.
        if (planName == null) {
            return 1000;
        }
        if (planName.equals(PN_MINIMUM_START)) {
            return 3000;
        }
        if (planName.equals(PN_LIGHT_START)) {
            return 6000;
        }
        if (planName.equals(PN_FAMILY_SHARE)) {
            return 12000;
        }
        if (planName.equals(PN_ECO_MINIMUM)) {
            return 3000;
        }
        if (planName.equals(PN_ECO_STANDARD)) {
            return 7000;
        }
        // 3 * 1024 is 3072, not the 3000 used for the Start and Eco Minimum plans.
        if (planName.equals(PN_GIGA_PLAN)) {
            return 3 * 1024;
        }

        //unknoooooooown
        return 3 * 1024;
    }

    /**
     * Coupon type values: sim marks line-level coupons, bundle and topup contract-level ones.
     */
    public static final String CT_SIM = "sim";
    public static final String CT_BUNDLE = "bundle";
    public static final String CT_TOPUP = "topup";

    /**
     * Flattens one hdd into a mutable list ordered as contract coupons, history rows, then each
     * line's coupons in hdu, hdo, hdx order; null input gives an empty list.
     */
    public static List<AbsCoupon> getCouponList(CouponInfo in) {
        final LinkedList<AbsCoupon> resultStack = new LinkedList<>();

        if (in == null) {
            return resultStack;
        }

        List<Coupon> couponStack = in.coupon;
        if (couponStack != null) {
            resultStack.addAll(couponStack);
        }

        List<History> historyStack = in.history;
        if (historyStack != null) {
            resultStack.addAll(historyStack);
        }

        for (HdQInfo q : in.hdQ()) {
            couponStack = q.coupon;
            if (couponStack != null) {
                resultStack.addAll(couponStack);
            }
        }

        return resultStack;
    }

    /**
     * Splits a fixed scale of 1000 into two parts, with the used share drawn on an 800-unit grid.
     */
    public static List<Integer> getCouponGraphValuesWithOffset(int usedMB, int totalMB) {
        final int GRID = 800;
        ArrayList<Integer> result = new ArrayList<>();

        // Integer maths, multiplying before dividing: usedMB 200 of totalMB 1000 gives offset 160
        // and the result [840, 160].
        int offset = GRID * usedMB / totalMB;

        // A negative usedMB would make the offset negative; clamping gives [1000, 0].
        if (offset < 0) {
            offset = 0;
        }

        result.add(1000 - offset);
        result.add(offset);
        return result;
    }

    /**
     * データ量[MB]をクーポン調整ログに基づいて補正して取得する。
     * 指定日以降のwithCoupon分を差し引き、withCouponが0より大きいログ数の半分を加える。
     *
     * @param packetResponse APIのレスポンス
     * @param totalMB        補正前のトータルデータ量
     * @param yyyymmdd
     * @return 使用可能なデータ量[MB]
     */
    public static int getCouponTotalMBWithOffset(PacketResponse packetResponse, int totalMB, int yyyymmdd) {
        // Only logs dated on or after yyyymmdd count; for example withCoupon values 100, 0 and 50
        // on counted days sum to 150 with two positive logs, so totalMB 5000 becomes 5000 - 150 +
        // 1 = 4851.
        if (packetResponse == null) return totalMB;

        int sumWithCoupon = 0;
        int countWithCoupon = 0;

        for (PacketLogInfo packetLogInfo : packetResponse.packetLogInfo) {
            if (packetLogInfo == null) continue;
            for (HdQInfo q : packetLogInfo.hdQ()) {
                List<PacketLog> pktLogs = q.packetLog;
                if (pktLogs == null) continue;

                for (PacketLog pktLog : pktLogs) {
                    try {
                        // Dates are compared as plain integers, which orders correctly only
                        // because the format is yyyymmdd.
                        int yyyymmdd_of_PacketLog = Integer.parseInt(pktLog.date);
                        if (yyyymmdd <= yyyymmdd_of_PacketLog) {

                            sumWithCoupon += pktLog.withCoupon;
                            if (pktLog.withCoupon > 0) {
                                countWithCoupon++;
                            }
                        }
                    } catch (NumberFormatException e) {
                        // A log whose date is not numeric is printed and skipped; it changes
                        // neither the sum nor the count.
                        e.printStackTrace();
                    }
                }
            }
        }

        // Integer division: three positive logs add 1 MB, a single one adds nothing.
        final int withoutCouponOffset = countWithCoupon / 2;

        return (totalMB - sumWithCoupon) + withoutCouponOffset;
    }

    /**
     * The hdd line's own coupon total plus the coupons of the data-share group it belongs to.
     *
     * @return total coupon volume [MB]
     */
    public static int getCouponTotalMBWithDataShare(CouponResponse couponResponse, String hddServiceCode) throws InvalidServiceCodeException {
        int total = couponResponse.hdd(hddServiceCode).getCouponTotalMB();
        // The group coupon list can be null or empty; neither changes the total.
        List<Coupon> shared = couponResponse.getShareGroupCouponInfoByHdd(hddServiceCode);
        if (shared != null) {
            for (Coupon c : shared) {
                total += c.volume;
            }
        }
        return total;
    }


    /**
     * Builds stacked chart values for one hdd: index 0 is the remaining MB, index 1 the summed sim
     * volume, then each positive non-sim coupon volume in date order.
     */
    public static List<Integer> getCouponGraphValues(CouponResponse response, int totalMB, String hddServiceCode) throws InvalidServiceCodeException {
        final CouponInfo info = response.hdd(hddServiceCode);
        // Any history list, even an empty one, switches to the eco-plan layout.
        if (info.history != null) {
            return getCouponGraphValuesEcoPlan(info);
        }

        final LinkedList<Integer> result = new LinkedList<>();
        List<AbsCoupon> couponList = getCouponList(info);

        try {
            // getShareGroupCouponInfoByHdd cannot throw here because hdd() above already found the
            // code; the catch only satisfies the checked exception.
            List<Coupon> sharedCouponList = response.getShareGroupCouponInfoByHdd(hddServiceCode);
            if (sharedCouponList != null) {
                couponList.addAll(sharedCouponList);
            }
        } catch (InvalidServiceCodeException e) {
            //do nothing
        }

        // Ascending by date string read as an integer, so appended volumes follow expiry or event
        // order.
        Collections.sort(couponList, new CouponComparator());

        Integer remains = totalMB;
        Integer simUsed = 0;

        // Starts from totalMB less the hdd's reported remains; for example totalMB 10000 and
        // remains 2000 leave 8000 before coupons are taken off.
        remains -= response.hdd(hddServiceCode).remains;

        // Indexes 0 and 1 are reserved now and overwritten with the final values after the loop.
        result.add(remains);
        result.add(simUsed);
        for (AbsCoupon c : couponList) {
            if (c.type.equals(CT_SIM)) {
                simUsed += c.volume;
            } else if (c.volume > 0) {
                result.add(c.volume);
            }

            // Every coupon, sim ones too, is taken off remains: with sim 1000, bundle 3000 and
            // topup 500 the 8000 drops to 3500, giving [3500, 1000, 3000, 500] in date order.
            remains -= c.volume;
        }

        //To avoid stacked negative remains from share-data couponed plan (e.g. digsoS+digsoL)
        if (remains < 0) {
            remains = 0;
        }

        result.set(0, remains);
        result.set(1, simUsed);
        return result;
    }


    /**
     * Eco-plan layout: coupons are consumed in date order against the hdd's remains, and each
     * step's value is pushed to the front, so later dates appear first.
     */
    private static List<Integer> getCouponGraphValuesEcoPlan(CouponInfo info) {
        List<AbsCoupon> couponList = getCouponList(info);
        final LinkedList<Integer> result = new LinkedList<>();

        // Starts from remains, not from a plan allowance.
        int MB = info.remains;
        Integer v;
        Collections.sort(couponList, new CouponComparator());

        for (AbsCoupon c : couponList) {
            v = c.volume;
            MB -= v;
            // Example with remains 1000 and volumes 300, 500, 400: MB goes 700, 200, -200, pushing
            // 300, 500 and then the partial 200.
            if (MB > 0) {
                if (v > 0) {
                    result.addFirst(v);
                }
            } else {
                // Once MB is negative only the part of v that was still covered counts; later
                // coupons give a non-positive rest and are skipped.
                final int rest = v + MB;
                if (rest > 0) {
                    result.addFirst(rest);
                }
            }
        }
        // The leading value is the amount by which coupons exceed remains, 200 in the example,
        // giving [200, 200, 500, 300]; if remains outlast all coupons it is negative.
        result.addFirst(-MB);
        return result;
    }

    /**
     * True only for a positive diff and a date later in the current month or after it.
     */
    public static boolean shouldOffset(int diffMB, int yyyymmdd) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date(System.currentTimeMillis()));
        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH) + 1;

        // Day is left as 00, so for year Y and month M the threshold is Y*10000 + M*100 and every
        // real day of the current month exceeds it.
        final int nowInMonthYyyymmdd = year * 10000 + month * 100;

        return (diffMB > 0 && yyyymmdd > nowInMonthYyyymmdd);
    }

    /**
     * Orders coupons and history rows by their date strings read as integers; the constructor is
     * private, so only code in MioponAPI creates one.
     */
    public static class CouponComparator implements Comparator<AbsCoupon> {

        private CouponComparator() {
        }

        @Override
        public int compare(AbsCoupon lhs, AbsCoupon rhs) {
            // A null date counts as 0 and sorts first; a non-numeric date throws
            // NumberFormatException out of the sort.
            return (lhs.getDate() == null ? 0 : Integer.valueOf(lhs.getDate()))
                    - (rhs.getDate() == null ? 0 : Integer.valueOf(rhs.getDate()));
        }
    }

    /**
     * Thrown by every service-code lookup when no entry matches, and by hdd lookups when
     * couponInfo is null.
     */
    public static class InvalidServiceCodeException extends Exception {
    }

    /**
     * Minimal line shape for the switch body: only the flag and, in subclasses, the code field.
     */
    public abstract static class HdQInfoSimple implements Serializable {
        public boolean couponUse;

        public abstract String getServiceCode();
    }

    public static class HduInfoSimple extends HdQInfoSimple implements Serializable {
        public String hduServiceCode;

        @Override
        public String getServiceCode() {
            return hduServiceCode;
        }
    }

    /**
     * Gson-backed base: fromJson maps public fields by name, and toJson writes every non-transient
     * field of the runtime class, including subclass fields.
     */
    public static class Fact implements Serializable {
        public static <T extends Fact> T fromJson(CharSequence json, Class<T> clazz) {
            return new Gson().fromJson(json.toString(), clazz);
        }

        public String toJson() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Packet-log endpoint read by the deprecated getPacket.
     */
    private static final String PACKET_URL = HOST+"/v2/log/packet/";

}
