/*
 * Wraps a JSON HTTP backend and turns its replies into app objects. request adds the device key
 * and optional bearer token and idempotency key as headers, sends the call through ApiClient, and
 * turns non-2xx or unparseable replies into ApiException; both OTP calls go through it. The static
 * parsers turn server JSON into RoutingConfig, AdItem, DispatchState, CashbackRequest, ActiveOrder
 * and DispatchConfig values, capping list lengths, clamping numbers and filling defaults for
 * missing fields. The single store field is cast to a different type by each group of methods:
 * String for requests, SharedPreferences or BoxitApi for preferences, ResultCallback for location.
 * An instance therefore supports only the methods that match what its constructor stored.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.ActiveOrder;
import app.util.AdItem;
import app.util.AppUtils;
import app.util.BitWriter;
import app.util.CashbackRequest;
import app.util.DispatchConfig;
import app.util.DispatchState;
import app.util.InputRules;
import app.util.RoutingConfig;
import app.util.TimedLocation;

import app.ui.LocationSampleListener;
import app.ui.ResultCallback;

import com.selvalor.boxit.BoxitApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BoxitApi implements LocationSampleListener {
    /**
     * Holds whatever the constructor was given, with no type check; a method that casts it to a
     * type it does not hold throws ClassCastException.
     */
    public final Object store;

    public BoxitApi(Object value){store=value;}
    /**
     * Mode 0 is private mode, so the "boxit" preferences are readable only by this app.
     */
    public BoxitApi(BoxitApp app){store=app.getSharedPreferences("boxit",Context.MODE_PRIVATE);}
    /**
     * Only deviceKey is kept; request later sends it as the device header. The ApiClient argument
     * is not stored.
     */
    public BoxitApi(ApiClient ignored,String deviceKey){store=deviceKey;}

    /**
     * The reply's bitPos carries the HTTP status and its buffer carries the body text. The body is
     * parsed before the status check so that error replies can supply their own code and message.
     * Unparseable text reports status 0 when the status was below 400, otherwise the real status.
     * A non-2xx reply takes its code from "code" (default server_error) and clamps retry_after to
     * 1..3600: 0 becomes 1, 7200 becomes 3600, and a missing value gives 10. An IOException
     * becomes status 0 with code network.
     */
    public JSONObject request(String method,String path,JSONObject body,String token,String idempotencyKey)throws ApiException{JSONObject json;String device=(String)store;HashMap<String,String>h=new HashMap<>();h.put("X-Boxit-Device",device);h.put("X-Boxit-App","1.4.10/52");if(token!=null)h.put("Authorization","Bearer "+(token));if(idempotencyKey!=null)h.put("Idempotency-Key",idempotencyKey);try{BitWriter response=ApiClient.sendRequest(method,path,body==null?null:body.toString(),h);try{json=new JSONObject((String)response.buffer);}catch(JSONException e){throw new ApiException(response.bitPos<400?0:response.bitPos,"bad_response","\u062a\u0639\u0630\u0631 \u0642\u0631\u0627\u0621\u0629 \u0631\u062f \u0627\u0644\u062e\u0627\u062f\u0645 \u2014 \u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642",10,new JSONObject());}if(response.bitPos<200||response.bitPos>=300)throw new ApiException(response.bitPos,json.optString("code","server_error"),json.optString("error","\u062e\u0637\u0623 \u0641\u064a \u0627\u0644\u062e\u0627\u062f\u0645 \u2014 \u062d\u0627\u0648\u0644 \u0644\u0627\u062d\u0642\u0627\u064b"),Math.max(1,Math.min(3600,json.optInt("retry_after",10))),json);return json;}catch(IOException e){throw new ApiException(0,"network","\u0644\u0627 \u0627\u062a\u0635\u0627\u0644 \u2014 \u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u062d\u0627\u0644\u0629",10,new JSONObject());}}

    /**
     * The role is normalized for the body, but the restaurant check uses the raw role. A non-blank
     * name goes under restaurant_name or display_name depending on that check. inbound_ok is
     * always sent, and delivery=outbound only on first run. No token or idempotency key is
     * attached.
     */
    public JSONObject requestOtp(String phone,String name,String role,boolean firstRun)throws ApiException{String safeRole=AppUtils.normalizeRole(role);boolean restaurant=AppUtils.isRestaurantRole(role);JSONObject json;try{json=jsonOf("phone",phone,"role",safeRole,"device_key",(String)store);if(name!=null&&!(name).trim().isEmpty())(json).put(restaurant?"restaurant_name":"display_name",(name));(json).put("inbound_ok",true);if(firstRun)(json).put("delivery","outbound");}catch(JSONException e){throw new IllegalArgumentException(e);}return request("POST","/otp/request",json,null,null);}

    /**
     * Returns "" unless the saved record splits into at least two fields.
     */
    public String getIntentName(){String[] parts=getIntentParts();return parts.length>=2?parts[0]:"";}
    /**
     * Returns the second field under the same two-field minimum as getIntentName.
     */
    public String getIntentExtra(){String[] parts=getIntentParts();return parts.length>=2?parts[1]:"";}
    public boolean saveIntent(String extra){return saveIntentDetails("",extra,"","","");}
    // Stored as pipe-separated fields in the wrapped preferences instance
    public boolean saveIntentDetails(String name,String extra,String note,String prepMinutes,String fare){String prep=prepMinutes==null||!prepMinutes.matches("[0-9]{1,3}")?"":prepMinutes;String fareDigits=fare==null||!fare.matches("[0-9]{1,7}")?"":fare;return((BoxitApi)store).setPref("intent",name+"|"+extra+"|"+AppUtils.trimAndLimit(note).replace("%","%25").replace("|","%7C")+"|"+prep+"|"+fareDigits);}
    /**
     * This works only when store is itself a BoxitApi that wraps preferences. The -1 split limit
     * keeps trailing empty fields, so field positions stay fixed.
     */
    public String[] getWalletIntentParts(){return((BoxitApi)store).getPref("wallet_intent").split("\\|",-1);}

    /**
     * The -1 limit keeps trailing empty fields, so "a|b|||" yields five parts and callers can
     * index by position.
     */
    public String[] getIntentParts(){String saved=((BoxitApi)store).getPref("intent");return(saved).split("\\|",-1);}
    /**
     * A missing key reads as "" rather than null.
     */
    public String getPref(String key){return((SharedPreferences)store).getString(key,"");}
    /**
     * commit writes synchronously and returns whether the write succeeded, and that result is
     * passed on to the caller.
     */
    public boolean setPref(String key,String value){return((SharedPreferences)store).edit().putString(key,(value)).commit();}

    /**
     * A null code sends code "" plus inbound=true; flow is always direct. role must not be
     * null because isEmpty is called on it, and a non-empty value is sent. Location,
     * referralCode and useraddress are each omitted when null or empty; useraddress goes under
     * referral_code.
     */
    public JSONObject verifyOtp(String challengeId,String code,JSONObject location,String referralCode,String useraddress,String role)throws ApiException{JSONObject json;try{json=jsonOf("challenge_id",challengeId,"code",code==null?"":(code),"device_key",(String)store);if(code==null)(json).put("inbound",true);(json).put("flow","direct");if(!role.isEmpty())(json).put("role",(role));if(location!=null)(json).put("location",(location));if(referralCode!=null&&!(referralCode).isEmpty())(json).put("referral",(referralCode));if(useraddress!=null&&!(useraddress).isEmpty())(json).put("referral_code",(useraddress));}catch(JSONException e){throw new IllegalArgumentException(e);}return request("POST","/otp/verify",json,null,null);}

    // Builds an object from alternating key/value arguments
    public static JSONObject jsonOf(String...values){JSONObject json=new JSONObject();try{for(int i=0;i<values.length;i+=2)json.put(values[i],values[i+1]);}catch(JSONException e){throw new IllegalArgumentException(e);}return json;}

    /**
     * A null location gives null, so callers can pass the result straight to verifyOtp. The fix
     * age is computed against the caller's now, and value.enabled is sent as the mock flag.
     */
    public static JSONObject locationToJson(TimedLocation value,long now){if(value==null)return null;JSONObject json=new JSONObject();try{json.put("lat",value.latitude).put("lng",value.longitude).put("accuracy_m",value.radiusMeters).put("fix_age_sec",value.secondsSince(now)).put("mock",value.enabled);}catch(JSONException e){throw new IllegalArgumentException(e);}return json;}

    /**
     * At most 10 entry buttons are read, and a non-string entry becomes "". Without a gps object
     * the limits are 100 m, 120 s and reject mock. Even with a gps object, reject_mock defaults to
     * true when absent.
     */
    public static RoutingConfig parseConfig(JSONObject json){ArrayList<String> buttons=new ArrayList<>();JSONArray values=json.optJSONArray("entry_buttons");if(values!=null)for(int i=0;i<values.length()&&i<10;i++)(buttons).add(values.optString(i,""));JSONObject gps=json.optJSONObject("gps");return RoutingConfig.create(buttons,json.optBoolean("customer_enabled",false),json.optString("store_location_mode","admin_entered"),gps==null?100:gps.optInt("max_accuracy_m",100),gps==null?120:gps.optInt("max_age_sec",120),gps==null||gps.optBoolean("reject_mock",true));}

    // Reads raw ad entries into string maps, then keeps only valid text/restaurant-card ads up to the limit
    public static ArrayList<AdItem> parseAds(JSONObject json,int limit){ArrayList<Map<String,String>> raw=new ArrayList<>();JSONArray values=json.optJSONArray("ads");if(values!=null)for(int i=0;i<values.length()&&i<20;i++){JSONObject item=values.optJSONObject(i);if(item==null)continue;HashMap<String,String> fields=new HashMap<>();fields.put("id",String.valueOf(item.optLong("id",0)));fields.put("kind",item.optString("kind",""));fields.put("title",item.optString("title",""));fields.put("body",item.isNull("body")?"":item.optString("body",""));fields.put("color",item.optString("color",""));fields.put("image_only",item.optBoolean("image_only",false)?"1":"");for(String key:new String[]{"badge","meta","brand_bg","brand_accent","logo","image"})fields.put(key,item.isNull(key)?"":item.optString(key,""));JSONObject restaurant=item.optJSONObject("restaurant");if(restaurant!=null){fields.put("restaurant_name",restaurant.optString("name",""));fields.put("restaurant_address",restaurant.optString("address",""));}raw.add(fields);}ArrayList<AdItem> ads=new ArrayList<>();int max=Math.max(0,Math.min(20,limit));for(Map<String,String> fields:raw){if(ads.size()>=max)break;if(fields==null)continue;String kind=InputRules.getTrimmedValue(fields,"kind");String title=InputRules.getTrimmedValue(fields,"title");String body=InputRules.getTrimmedValue(fields,"body");String color=InputRules.getTrimmedValue(fields,"color");if(!"text".equals(kind)&&!"restaurant_card".equals(kind))continue;if(title.length()<2||title.length()>40||body.length()>120)continue;long id;try{id=Long.parseLong(InputRules.getTrimmedValue(fields,"id"));}catch(NumberFormatException e){continue;}if(id<=0)continue;String restaurantName=InputRules.getTrimmedValue(fields,"restaurant_name");String restaurantAddress=InputRules.getTrimmedValue(fields,"restaurant_address");boolean card="restaurant_card".equals(kind);if(card&&restaurantName.isEmpty())continue;String badge=InputRules.getTrimmedValue(fields,"badge");String meta=InputRules.getTrimmedValue(fields,"meta");String logo=InputRules.getTrimmedValue(fields,"logo");String imageUrl;String image;AdItem ad=new AdItem(id,kind,title,body,!InputRules.COLOR_NAMES.contains(color)?"orange":color,card?restaurantName:"",card?restaurantAddress:"",badge.codePointCount(0,badge.length())>16?"":badge,meta.codePointCount(0,meta.length())>48?"":meta,InputRules.normalizeHexColor(InputRules.getTrimmedValue(fields,"brand_bg")),InputRules.normalizeHexColor(InputRules.getTrimmedValue(fields,"brand_accent")),logo.codePointCount(0,logo.length())>4?"":logo,image=(imageUrl=InputRules.getTrimmedValue(fields,"image"))!=null&&InputRules.IMAGE_FILE_PATTERN.matcher(imageUrl).matches()?imageUrl:"");ad.imageOnly="1".equals(InputRules.getTrimmedValue(fields,"image_only"));if(!ad.imageOnly||!image.isEmpty())ads.add(ad);}return ads;}

    /**
     * poll_after is clamped to 5..120 seconds before it becomes phase: 2 becomes 5, 300 becomes
     * 120, and a missing value gives 15. The orders and recent arrays fill the two lists the
     * DispatchState already holds, so those lists must exist whenever the arrays are present.
     */
    public static DispatchState parsePoll(JSONObject json){DispatchState state=new DispatchState();state.waiting=json.optBoolean("enabled",false);state.locked=json.optBoolean("linked",false);state.phase=Math.max(5,Math.min(120,json.optInt("poll_after",15)));state.eventTime=json.optLong("server_time",0);parseOrders(json.optJSONArray("orders"),(ArrayList<CashbackRequest>)state.store);parseOrders(json.optJSONArray("recent"),(ArrayList<CashbackRequest>)state.state);return state;}

    /**
     * Reads up to 20 orders and skips any that are not objects or whose id is not 32 lowercase hex
     * characters. Each of up to 30 item lines becomes "qty × name" with qty defaulting to 1, so
     * [{qty:2,name:Tea},{name:Cake}] gives "2 × Tea، 1 × Cake". A null or missing line_minor,
     * goods_total or delivery_fare becomes -1, which keeps absent apart from zero. The discount is
     * floored at 0, and approved is true only for wallet payment.
     */
    public static void parseOrders(JSONArray values,List<CashbackRequest> output){if(values==null)return;for(int i=0;i<values.length()&&i<20;i++){JSONObject item=values.optJSONObject(i);if(item==null)continue;CashbackRequest order=new CashbackRequest();(order).id=item.optString("id","");if(!(order).id.matches("[0-9a-f]{32}"))continue;(order).requestNumber=(item.isNull("request_no")?0:item.optLong("request_no",0));StringBuilder label=new StringBuilder();JSONArray goods=item.optJSONArray("items");if(goods!=null)for(int line=0;line<goods.length()&&line<30;line++){JSONObject good=goods.optJSONObject(line);if(good==null)continue;if(label.length()>0)label.append("، ");label.append(good.optInt("qty",1)).append(" × ").append(good.optString("name",""));(order).items.add(good.optInt("qty",1)+" × "+good.optString("name",""));(order).linePrices.add(good.isNull("line_minor")?-1L:good.optLong("line_minor",-1));}(order).itemsSummary=(label.toString());(order).goodsTotal=(item.isNull("goods_total")?-1L:item.optLong("goods_total",-1));(order).paidFromWallet=(("wallet").equals(item.optString("payment","cash")));(order).customerAlias=(item.optString("alias",""));(order).note=(item.isNull("note")?"":item.optString("note",""));(order).discount=(Math.max(0,item.optLong("discount",0)));(order).freeDelivery=(item.optBoolean("delivery_free",false));(order).deliveryFare=(item.isNull("delivery_fare")?-1L:item.optLong("delivery_fare",-1));item.optLong("created_at",0);(order).deadlineAt=(item.isNull("deadline_at")?0:item.optLong("deadline_at",0));(output).add(order);}}


    /**
     * Null input returns null. Otherwise status and phase default to "unknown", source to "other",
     * and a null captain_name or note becomes "". Timing and fare numbers that are null or
     * negative become 0, so prep_minutes -5 gives 0.
     */
    public static ActiveOrder parseActiveOrder(JSONObject order){ActiveOrder parsed=new ActiveOrder();(parsed).id="";(parsed).idempotencyKey="";(parsed).status="";(parsed).dispatchState="";(parsed).source="";(parsed).captainName="";(parsed).note="";(parsed).trackingStatus="";(parsed).orderStatus="";if(order==null)return null;(parsed).id=(order.optString("id",""));(parsed).idempotencyKey=(order.optString("idempotency_key",""));(parsed).status=(order.optString("status","unknown"));(parsed).dispatchState=(order.optString("phase","unknown"));(parsed).source=(order.optString("source","other"));(parsed).captainName=(order.isNull("captain_name")?"":order.optString("captain_name",""));(parsed).cancellable=(order.optBoolean("cancellable",false));(parsed).note=(order.isNull("note")?"":order.optString("note",""));(parsed).trackingStatus=(order.optString("stage",""));(parsed).orderNumber=(order.optLong("request_no",0));(parsed).orderStatus=(order.optString("selvalor_stage",""));(parsed).prepMinutes=(order.isNull("prep_minutes")?0:Math.max(0,order.optInt("prep_minutes",0)));(parsed).readyAt=(order.isNull("ready_at")?0:Math.max(0,order.optLong("ready_at",0)));(parsed).deliveryEtaMinutes=(order.isNull("delivery_eta_min")?0:Math.max(0,order.optInt("delivery_eta_min",0)));(parsed).etaMinutes=(order.isNull("captain_eta_min")?0:Math.max(0,order.optInt("captain_eta_min",0)));(parsed).captainArrivalAt=(order.isNull("captain_arrive_by")?0:Math.max(0,order.optLong("captain_arrive_by",0)));order.optBoolean("free_delivery",false);(parsed).fee=(order.isNull("order_fare")?0:Math.max(0,order.optLong("order_fare",0)));return parsed;}


    /**
     * Throws instead of defaulting when restaurant.setup_required, server_time or the active_order
     * key is missing, or when active_order is neither null nor an object. It also throws when
     * server_time is 0 or less, the active order is not isActive, or a listed order is null or has
     * a bad 32-hex id under the checked source. Up to 20 orders are read. Config values outside
     * their allowed sets fall back: prep max outside 1..600 becomes 180, and fares outside
     * 1..10,000,000 become 0.
     */
    public static DispatchConfig parseRestaurantState(JSONObject state)throws JSONException{DispatchConfig result=new DispatchConfig();(result).setupRequired=(state.getJSONObject("restaurant").getBoolean("setup_required"));(result).serverTime=(state.getLong("server_time"));(result).approvalStatus=(state.getJSONObject("restaurant").optString("approval","approved"));(result).approvalNote=(state.getJSONObject("restaurant").optString("approval_note",""));(result).restaurantName=(state.getJSONObject("restaurant").optString("name",""));if(!state.has("active_order"))throw new JSONException("Missing active_order");if(!(state).isNull("active_order")&&!(state.get("active_order") instanceof JSONObject))throw new JSONException("Invalid active_order");(result).selectedOrder=(parseActiveOrder(state.optJSONObject("active_order")));(result).pollAfter=(state.optInt("poll_after",20));if((result).serverTime<=0||((result).selectedOrder!=null&&(!(result).selectedOrder.isActive()||((result).selectedOrder.source.equals("boxit")&&!(result).selectedOrder.id.matches("[0-9a-f]{32}")))))throw new JSONException("Invalid state");JSONObject wallet=state.optJSONObject("earnings");if(wallet!=null&&wallet.has("balance"))wallet.optLong("total",wallet.optLong("balance",-1));JSONObject request=state.optJSONObject("location_request");(result).forced=(request!=null);(result).message=((request==null||(request).isNull("note"))?"":request.optString("note",""));(result).locationProposalPending=(state.optBoolean("location_proposal_pending",Boolean.FALSE));JSONArray orders=state.optJSONArray("orders");if(orders!=null)for(int i=0;i<orders.length()&&i<20;i++){ActiveOrder option=parseActiveOrder(orders.optJSONObject(i));if(option==null||(option.source.equals("boxit")&&!option.id.matches("[0-9a-f]{32}")))throw new JSONException("Invalid order");(result).candidates.add(option);}JSONObject config=state.optJSONObject("config");if(config!=null){String stageMode=config.optString("stage_mode","legacy");String prepEnteredBy=config.optString("prep_entered_by","restaurant");(result).mode=(stageMode.equals("selvalor4")?"selvalor4":"legacy");(result).prepEnteredBy=(prepEnteredBy.equals("admin")||prepEnteredBy.equals("captain")?prepEnteredBy:"restaurant");int maxPrepMinutes=config.optInt("prep_minutes_max",180);(result).maxPrepMinutes=(maxPrepMinutes>=1&&maxPrepMinutes<=600?maxPrepMinutes:180);int minOrderPrice=config.optInt("order_fare_min",0);int maxOrderPrice=config.optInt("order_fare_max",0);(result).minFare=(minOrderPrice>0&&minOrderPrice<=10000000?minOrderPrice:0);(result).maxFare=(maxOrderPrice>0&&maxOrderPrice<=10000000?maxOrderPrice:0);String locationMode=config.optString("store_location_mode","");(result).source=(locationMode.equals("device_proposed")||locationMode.equals("device_auto")?locationMode:"admin_entered");}JSONObject last=state.optJSONObject("last_closed");if(last!=null){last.optString("id","");(result).lastClosedStatus=last.optString("status","");}return result;}


    /**
     * The integer argument is ignored; the location goes to store, which must be a ResultCallback.
     */
    @Override public void onSelected(TimedLocation value,int ignored){((ResultCallback)store).onResult(value);}
    /**
     * Intermediate updates are dropped; only onSelected reaches the callback.
     */
    @Override public void onUpdated(TimedLocation value){}
}
