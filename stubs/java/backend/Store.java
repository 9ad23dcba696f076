// Stand-in for the app's backend server: the server state (members, cars, lots, orders, cards, invoices),
// seeded from backend/seed.json, and the logic of every endpoint. Not part of the app.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.*;
import java.util.function.BiFunction;

final class Store {
    static final long MIN = 60_000L, DAY = 24 * 60 * MIN;

    /** A refusal: answered with code "2000" and this message. */
    static final class Refuse extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Refuse(String msg) { super(msg, null, false, false); }
    }

    static final class Member { String id, mobile, pwHash, nickname, avatar; }
    static final class Car { String id, memberId, plate, color; long bindTime, unbindTime; }
    static final class Lot { String id, name, areaCode, address, desc, chargeDesc, cashierNo; double lat, lng; int free; }
    static final class Flow { String id, number, channel; long payTime; boolean paid, invoiced; }
    static final class Order { String id, no, memberId, lotId, plate; int color, amount; long arrive, leave; Flow flow; }
    static final class Goods { String id, name, desc; int feeCount, limitDay, current, original; long onSale, offSale; List<String> areas; }
    static final class Card { String cardNo, flowId, flowNumber, memberId, carId, plate, goodsId, channel, behavior; long createTime, paidTime; int remainTimes; }
    static final class Sms { String code, purpose; long expires; }
    private record Route(boolean auth, BiFunction<Member, JSONObject, JSONObject> h) { }

    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();           // token -> memberId
    private final Map<String, Sms> sms = new HashMap<>();                 // mobile -> current code
    private final Map<String, String> lastCode = new HashMap<>();         // mobile -> last code drawn
    private final List<Car> cars = new ArrayList<>();
    private final JSONArray areaTree;
    private final Map<String, JSONObject> areas = new HashMap<>();        // areaCode -> node
    private final Map<String, String> areaParent = new HashMap<>();
    private final Map<String, Lot> lots = new LinkedHashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, Goods> goods = new LinkedHashMap<>();
    private final List<Card> cards = new ArrayList<>();
    private final List<JSONObject> invoices = new ArrayList<>();
    private final Map<String, Route> routes = new HashMap<>();
    private int seq = 5000;                                              // ids of seeded cards/invoices and new things

    /** Wall-clock time (java.time, so a Robolectric sandbox does not swap it for its fake uptime clock). */
    static long now() { return Instant.now().toEpochMilli(); }

    Store() {
        JSONObject seed;
        try (InputStream in = Store.class.getResourceAsStream("/backend/seed.json")) {
            if (in == null) throw new IllegalStateException("backend/seed.json not on the class path");
            seed = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        long t0 = now();
        for (JSONObject o : objs(seed.getJSONArray("members"))) {
            Member m = new Member();
            m.id = o.getString("memberId"); m.mobile = o.getString("mobile"); m.pwHash = hash(o.getString("password"));
            m.nickname = o.getString("nickname"); m.avatar = Objects.toString(o.getString("avactorUrl"), "");
            members.put(m.id, m);
        }
        for (JSONObject o : objs(seed.getJSONArray("cars"))) {
            Car c = new Car();
            c.id = "MC" + (101 + cars.size()); c.memberId = o.getString("member"); c.plate = o.getString("plate"); c.color = o.getString("color");
            c.bindTime = t0 - o.getLongValue("boundDaysAgo") * DAY;
            c.unbindTime = o.containsKey("unboundDaysAgo") ? t0 - o.getLongValue("unboundDaysAgo") * DAY : 0;
            cars.add(c);
        }
        areaTree = seed.getJSONArray("areas");
        indexAreas(areaTree, null);
        for (JSONObject o : objs(seed.getJSONArray("lots"))) {
            Lot l = new Lot();
            l.id = o.getString("id"); l.name = o.getString("lotName"); l.areaCode = o.getString("areaCode");
            l.lat = o.getDoubleValue("lat"); l.lng = o.getDoubleValue("lng"); l.address = o.getString("address");
            l.desc = o.getString("lotDesc"); l.free = o.getIntValue("freeBerthCount");
            l.cashierNo = o.getString("cashierNo"); l.chargeDesc = o.getString("chargeDesc");
            lots.put(l.id, l);
        }
        Map<String, Integer> invoicedSum = new HashMap<>();
        for (JSONObject o : objs(seed.getJSONArray("orders"))) {
            Order r = new Order();
            int n = 1001 + orders.size();
            r.id = "PO" + n; r.memberId = o.getString("member"); r.plate = o.getString("plate"); r.lotId = o.getString("lot");
            r.color = cars.stream().filter(c -> c.plate.equals(r.plate)).map(c -> Integer.parseInt(c.color)).findFirst().orElse(1);
            r.arrive = t0 - o.getLongValue("arriveMinutesAgo") * MIN;
            r.leave = o.containsKey("parkMinutes") ? r.arrive + o.getLongValue("parkMinutes") * MIN : 0;
            r.amount = o.getIntValue("amount");
            r.no = "P" + fmt("yyyyMMdd", r.arrive) + n;
            r.flow = new Flow();
            r.flow.id = "FO" + n; r.flow.number = "F" + fmt("yyyyMMddHHmm", r.leave > 0 ? r.leave : r.arrive) + n;
            r.flow.channel = Objects.toString(o.getString("paidChannel"), "1");
            if (o.containsKey("paidChannel")) { r.flow.paid = true; r.flow.payTime = r.leave + 2 * MIN; }
            r.flow.invoiced = o.getBooleanValue("invoiced");
            if (r.flow.invoiced) invoicedSum.merge(r.memberId, r.amount, Integer::sum);
            orders.add(r);
        }
        for (JSONObject o : objs(seed.getJSONArray("goods"))) {
            Goods g = new Goods();
            g.id = o.getString("cardGoodsId"); g.name = o.getString("feeCardName"); g.desc = o.getString("goodsDesc");
            g.feeCount = o.getIntValue("feeCount"); g.limitDay = o.getIntValue("limitDay");
            g.current = o.getIntValue("currentPrice"); g.original = o.getIntValue("originalPrice");
            g.onSale = t0 - o.getLongValue("onSaleDaysAgo") * DAY; g.offSale = t0 + o.getLongValue("offSaleDaysAhead") * DAY;
            g.areas = o.getJSONArray("areas") == null ? List.of() : o.getJSONArray("areas").toJavaList(String.class);
            goods.put(g.id, g);
        }
        for (JSONObject o : objs(seed.getJSONArray("cards"))) {
            String memberId = o.getString("member"), plate = o.getString("plate");
            Car car = cars.stream().filter(c -> c.memberId.equals(memberId) && c.plate.equals(plate)).findFirst().orElseThrow();
            Card c = newCard(memberId, car, goods.get(o.getString("goods")), o.getString("channel"), "2",
                    t0 - o.getLongValue("paidDaysAgo") * DAY - 3 * MIN);
            c.paidTime = c.createTime + 3 * MIN;
            c.remainTimes = o.getIntValue("remainTimes");
        }
        for (JSONObject o : objs(seed.getJSONArray("invoices"))) {
            JSONObject inv = newInvoice(o.getString("member"), o, invoicedSum.getOrDefault(o.getString("member"), 0),
                    t0 - o.getLongValue("daysAgo") * DAY);
            inv.put("invoiceStatus", o.getIntValue("invoiceStatus"));
            inv.put("invoiceLink", o.getString("invoiceLink"));
            inv.put("invoiceTime", inv.getLongValue("applicationTime") + DAY);
        }
        registerRoutes();
    }

    // ------------------------------------------------------------------ dispatch

    boolean knows(String path) { return routes.containsKey(path); }

    /** Answers one request: path, query (?mobile= for the GETs), Authorization header, raw request text. */
    synchronized String handle(String path, Map<String, String> query, String token, String raw) {
        return answer(path, query, token, raw).toJSONString();
    }

    private JSONObject answer(String path, Map<String, String> query, String token, String raw) {
        Route route = routes.get(path);
        if (route == null) return env("2000", "接口不存在", null);
        JSONObject body = new JSONObject();
        try {
            if (raw != null && !raw.isBlank()) {
                Object env = JSON.parse(raw);
                if (env instanceof JSONObject e && e.get("body") instanceof JSONObject b) body = b;
            }
        } catch (RuntimeException e) {
            return env("2000", "请求格式错误", null);
        }
        if (query.containsKey("mobile")) body.put("mobile", query.get("mobile"));
        Member m = null;
        if (route.auth()) {
            String id = token == null ? null : tokens.get(token.trim());
            m = id == null ? null : members.get(id);
            if (m == null) return env("4001", "登录已失效", null);
        }
        try {
            return route.h().apply(m, body);
        } catch (Refuse e) {
            return env("2000", e.getMessage(), null);
        } catch (NumberFormatException | com.alibaba.fastjson.JSONException | ClassCastException e) {
            return env("2000", "参数格式错误", null);
        }
    }

    private void registerRoutes() {
        // account
        route("/member/loginVerifyCode", false, (m, b) -> {
            sendCode(registered(mobile(b)).mobile, "login");
            return env("1000", "验证码已发送", "验证码已发送");
        });
        route("/member/registerVerifyCode", false, (m, b) -> {
            String mobile = mobile(b);
            if (byMobile(mobile) != null) throw new Refuse("该手机号已注册");
            sendCode(mobile, "register");
            return env("1000", "验证码已发送", "验证码已发送");
        });
        route("/member/forgetPasswordVerifyCode", false, (m, b) -> {
            sendCode(registered(mobile(b)).mobile, "forgetPassword");
            return env("1000", "验证码已发送", "验证码已发送");
        });
        route("/member/verifyCode", true, (m, b) -> {
            String type = str(b, "smsType");
            switch (type) {
                case "3" -> sendCode(m.mobile, "bindCar");
                case "4" -> sendCode(m.mobile, "unbindCar");
                case "5" -> sendCode(m.mobile, "changeMobile-current");
                case "6" -> {
                    String mobile = mobile(b);
                    if (byMobile(mobile) != null) throw new Refuse("该手机号已注册");
                    sendCode(mobile, "changeMobile-new");
                }
                default -> throw new Refuse("短信类型不正确");
            }
            return env("1000", "发送成功", "发送成功");
        });
        route("/member/loginPw", false, (m, b) -> {
            Member u = registered(mobile(b));
            if (!u.pwHash.equals(hash(need(b, "loginPsw", "请输入密码")))) throw new Refuse("密码错误");
            return login(u);
        });
        route("/member/login", false, (m, b) -> {
            Member u = registered(mobile(b));
            checkCode(u.mobile, need(b, "captcha", "请输入验证码"), true);
            return login(u);
        });
        route("/member/register", false, (m, b) -> {
            String mobile = mobile(b);
            if (byMobile(mobile) != null) throw new Refuse("该手机号已注册");
            String pw = password(need(b, "loginPsw", "请输入密码"));
            checkCode(mobile, need(b, "captcha", "请输入验证码"), true);
            Member u = new Member();
            u.id = "M" + (++seq); u.mobile = mobile; u.pwHash = hash(pw); u.nickname = mobile.substring(7); u.avatar = "";
            members.put(u.id, u);
            return env("1000", "注册成功", "注册成功");
        });
        route("/member/forgetPassword", false, (m, b) -> {
            Member u = registered(mobile(b));
            String pw = password(need(b, "newPassword", "请输入新密码"));
            checkCode(u.mobile, need(b, "captcha", "请输入验证码"), true);
            u.pwHash = hash(pw);
            return env("1000", "密码已重置", obj("member", memberJson(u)));
        });
        route("/member/changePassword", true, (m, b) -> {
            String old = need(b, "oldPassword", "请输入原密码");
            String pw = password(need(b, "newPassword", "请输入新密码"));
            if (!m.pwHash.equals(hash(old))) throw new Refuse("原密码错误");
            m.pwHash = hash(pw);
            return env("1000", "修改成功", obj("member", memberJson(m)));
        });
        route("/member/changeMobile", true, (m, b) -> {
            String mobile = str(b, "newMobile");
            if (mobile.isEmpty()) throw new Refuse("请输入新手机号");
            if (!mobile.matches("1\\d{10}")) throw new Refuse("手机号格式不正确");
            if (byMobile(mobile) != null) throw new Refuse("该手机号已注册");
            String c1 = need(b, "captchaUnbind", "请输入原手机验证码"), c2 = need(b, "captchaBind", "请输入新手机验证码");
            checkCode(m.mobile, c1, false);
            checkCode(mobile, c2, false);
            sms.remove(m.mobile); sms.remove(mobile);
            m.mobile = mobile;
            return env("1000", "换绑成功", obj("member", memberJson(m)));
        });
        route("/member/summary", true, (m, b) -> {
            ownMember(m, b);
            JSONObject s = new JSONObject(true);
            s.put("carCount", cars.stream().filter(c -> c.memberId.equals(m.id) && c.unbindTime == 0).count());
            s.put("cardCount", memberCards(m).stream().filter(this::inUse).count());
            s.put("flowOrderCount", memberOrders(m).stream().filter(o -> o.flow.paid).count());
            s.put("parkCount", memberOrders(m).size());
            s.put("unpayCount", memberOrders(m).stream().filter(o -> o.leave > 0 && needPay(o)).count());
            s.put("saveMoney", saved(memberCards(m)));
            return ok(s);
        });
        // cars
        route("/car/list", true, (m, b) -> {
            JSONArray a = new JSONArray();
            for (Car c : cars) if (c.memberId.equals(m.id)) a.add(carJson(c));
            return ok(a);
        });
        route("/car/bind", true, (m, b) -> {
            String plate = str(b, "carLicenseNum").toUpperCase(Locale.ROOT);
            if (plate.isEmpty()) throw new Refuse("车牌号不能为空");
            if (plate.length() < 7 || plate.length() > 8) throw new Refuse("车牌号格式不正确");
            String color = str(b, "carLicenseColor");
            if (!color.matches("[1-4]")) throw new Refuse("车牌颜色不正确");
            String code = need(b, "captcha", "请输入验证码");
            if (cars.stream().anyMatch(c -> c.plate.equals(plate) && c.unbindTime == 0)) throw new Refuse("该车牌已被绑定");
            if (cars.stream().filter(c -> c.memberId.equals(m.id) && c.unbindTime == 0).count() >= 4)
                throw new Refuse("最多只能绑定4辆车");
            checkCode(m.mobile, code, true);
            Car c = cars.stream().filter(x -> x.memberId.equals(m.id) && x.plate.equals(plate)).findFirst().orElse(null);
            if (c == null) { c = new Car(); c.id = "MC" + (++seq); c.memberId = m.id; c.plate = plate; cars.add(c); }
            c.color = color; c.bindTime = now(); c.unbindTime = 0;
            return env("1000", "绑定成功", "绑定成功");
        });
        route("/car/unbind", true, (m, b) -> {
            Car c = boundCar(m, str(b, "carLicenseNum"));
            checkCode(m.mobile, need(b, "captcha", "请输入验证码"), true);
            c.unbindTime = now();
            return env("1000", "解绑成功", "解绑成功");
        });
        route("/car/detail", true, (m, b) -> {
            String plate = str(b, "carLicenseNum");
            if (plate.isEmpty()) throw new Refuse("车牌号不能为空");
            if (cars.stream().noneMatch(c -> c.memberId.equals(m.id) && c.plate.equalsIgnoreCase(plate))) throw new Refuse("未找到该车辆");
            List<Card> carCards = memberCards(m).stream().filter(c -> c.plate.equalsIgnoreCase(plate)).toList();
            JSONObject s = new JSONObject(true);
            s.put("carLicenseNum", plate);
            s.put("parkCount", memberOrders(m).stream().filter(o -> o.plate.equalsIgnoreCase(plate)).count());
            s.put("cardCount", carCards.stream().filter(this::inUse).count());
            s.put("saveMoney", saved(carCards));
            return ok(s);
        });
        // lots
        route("/lot/area", true, (m, b) -> ok(areaTree));
        route("/lot/query", true, (m, b) -> {
            if (b.get("locLat") == null || b.get("locLng") == null) throw new Refuse("缺少定位信息");
            double lat = b.getDoubleValue("locLat"), lng = b.getDoubleValue("locLng");
            String range = str(b, "operateRange"), name = str(b, "lotName");
            List<JSONObject> rows = new ArrayList<>();
            for (Lot l : lots.values()) {
                if (!range.isEmpty() && !under(l.areaCode, range)) continue;
                if (!name.isEmpty() && !l.name.contains(name)) continue;
                JSONObject j = new JSONObject(true);
                j.put("lotId", l.id); j.put("lotName", l.name); j.put("address", l.address); j.put("lotDesc", l.desc);
                j.put("distance", Math.round(distance(lat, lng, l.lat, l.lng)));
                j.put("freeBerthCount", l.free);
                j.put("centerLng", String.valueOf(l.lng)); j.put("centerLat", String.valueOf(l.lat));
                j.put("areaCode", l.areaCode);
                rows.add(j);
            }
            rows.sort(Comparator.comparingLong(j -> j.getLongValue("distance")));
            return ok(page(rows, b));
        });
        // orders
        route("/order/parkingRecord", true, (m, b) -> {
            List<Order> list = new ArrayList<>(memberOrders(m));
            list.sort(Comparator.comparingLong((Order o) -> o.arrive).reversed());
            return ok(page(list.stream().map(this::orderJson).toList(), b));
        });
        route("/order/detail", true, (m, b) -> {
            Order o = memberOrder(m, str(b, "parkingOrderId"));
            Lot l = lots.get(o.lotId);
            JSONObject d = new JSONObject(true);
            d.put("flowOrder", flowJson(o));
            d.put("cashierNo", l.cashierNo);
            d.put("lotName", l.name);
            d.put("regionName", regionName(l.areaCode));
            d.put("chargeRule", obj("chargeDesc", l.chargeDesc));
            d.put("parkingOrder", orderJson(o));
            return ok(d);
        });
        route("/order/flowOrders", true, (m, b) -> {
            List<Order> list = new ArrayList<>(memberOrders(m).stream().filter(o -> o.flow.paid).toList());
            list.sort(Comparator.comparingLong((Order o) -> o.flow.payTime).reversed());
            return ok(page(list.stream().map(this::flowJson).toList(), b));
        });
        // invoices
        route("/invoice/noneInvoiceFlowOrder", true, (m, b) -> {
            List<Order> list = new ArrayList<>(memberOrders(m).stream().filter(o -> o.flow.paid && !o.flow.invoiced).toList());
            list.sort(Comparator.comparingLong((Order o) -> o.flow.payTime).reversed());
            return ok(page(list.stream().map(this::parkingFlowJson).toList(), b));
        });
        route("/invoice/issue", true, (m, b) -> {
            JSONArray ids = b.get("flowOrderIds") instanceof JSONArray a ? a : new JSONArray();
            if (ids.isEmpty()) throw new Refuse("请选择要开票的订单");
            List<Order> chosen = new ArrayList<>();
            for (String id : new LinkedHashSet<>(ids.toJavaList(String.class))) {
                Order o = memberOrders(m).stream().filter(x -> x.flow.id.equals(id)).findFirst()
                        .orElseThrow(() -> new Refuse("订单不存在：" + id));
                if (!o.flow.paid) throw new Refuse("订单未支付，不能开票：" + id);
                if (o.flow.invoiced) throw new Refuse("订单已开票：" + id);
                chosen.add(o);
            }
            String type = str(b, "invoiceType");
            if (!type.equals("0") && !type.equals("1")) throw new Refuse("发票类型不正确");
            if (str(b, "invoiceHead").isEmpty()) throw new Refuse("请填写发票抬头");
            if (type.equals("0") && str(b, "dutyParagraph").isEmpty()) throw new Refuse("请填写单位税号");
            if (!str(b, "email").contains("@")) throw new Refuse("请填写正确的邮箱");
            if (b.get("invoiceAmount") == null || str(b, "invoiceAmount").isEmpty()) throw new Refuse("缺少开票金额");
            int sum = chosen.stream().mapToInt(o -> o.amount).sum();
            if (b.getIntValue("invoiceAmount") != sum) throw new Refuse("开票金额与订单金额不符");
            JSONObject inv = newInvoice(m.id, b, sum, now());
            inv.put("flowOrderIds", chosen.stream().map(o -> o.flow.id).toList());
            chosen.forEach(o -> o.flow.invoiced = true);
            return env("1000", "开票申请已提交", inv.getString("invoiceRecordId"));
        });
        route("/invoice/record", true, (m, b) -> {
            List<JSONObject> list = new ArrayList<>(invoices.stream().filter(i -> m.id.equals(i.getString("memberId"))).toList());
            list.sort(Comparator.comparingLong((JSONObject i) -> i.getLongValue("applicationTime")).reversed());
            return ok(page(list, b));
        });
        // pay (pay parameters only: nothing becomes paid here, see markPaid)
        route("/pay/wechatApp", true, (m, b) -> { payable(m, b); return ok(obj("prepay_id", prepayId())); });
        route("/pay/icbc", true, (m, b) -> {
            Order o = payable(m, b);
            String tran = Base64.getEncoder().encodeToString(JSON.toJSONString(Map.of("orderNo", o.no, "amount",
                    o.amount, "orderDate", fmt("yyyyMMddHHmmss", now()))).getBytes(StandardCharsets.UTF_8));
            JSONObject p = new JSONObject(true);
            p.put("interfaceName", "ICBC_WAPB_THIRD");
            p.put("interfaceVersion", "1.0.0.11");
            p.put("tranData", tran);
            // The signature is only a Base64 SHA-256 digest of tranData, made with no merchant
            // key, and merCert below is a fixed text, unlike a payment request signed with a real
            // merchant key and certificate.
            p.put("merSignMsg", Base64.getEncoder().encodeToString(digest("SHA-256", tran)));
            p.put("merCert", Base64.getEncoder().encodeToString("stand-in merchant certificate".getBytes(StandardCharsets.UTF_8)));
            return ok(p);
        });
        // preferential cards
        route("/card/list", true, (m, b) -> {
            long t = now();
            List<JSONObject> rows = new ArrayList<>();
            for (Goods g : goods.values()) if (g.onSale <= t && t < g.offSale) rows.add(goodsJson(g, m));
            return ok(page(rows, b));
        });
        route("/card/detail", true, (m, b) -> {
            Goods g = goods.get(str(b, "id"));
            if (g == null) throw new Refuse("优惠卡不存在");
            JSONObject rule = new JSONObject(true);
            rule.put("feeCardName", g.name); rule.put("feeCount", g.feeCount);
            JSONArray lotAreas = new JSONArray();
            for (String code : g.areas) {
                JSONObject a = areas.get(code);
                if (a != null) lotAreas.add(obj("areaCode", code, "areaName", a.getString("areaName"), "level", a.getString("level")));
            }
            JSONObject d = new JSONObject(true);
            d.put("feeCutRule", rule); d.put("feeCardGoods", goodsJson(g, m)); d.put("lots", lotAreas);
            return ok(d);
        });
        route("/card/buy", true, (m, b) -> {
            Goods g = goods.get(str(b, "cardGoodsId"));
            long t = now();
            if (g == null) throw new Refuse("优惠卡不存在");
            if (!(g.onSale <= t && t < g.offSale)) throw new Refuse("该优惠卡已下架");
            String carId = str(b, "memberCarRelaId");
            if (carId.isEmpty()) throw new Refuse("请选择车辆");
            Car car = cars.stream().filter(c -> c.id.equals(carId) && c.memberId.equals(m.id) && c.unbindTime == 0)
                    .findFirst().orElseThrow(() -> new Refuse("车辆不存在或未绑定"));
            String channel = str(b, "paymentChannel");
            Card c = newCard(m.id, car, g, channel.isEmpty() ? "5" : channel, str(b, "paymentBehavior"), t);
            // preOrderStr is a locally made id as well; the new card keeps paidTime 0, so it
            // counts as unpaid and not in use until markPaid gets its goodsFlowOrderId.
            return ok(obj("preOrderStr", prepayId(), "goodsFlowOrderId", c.flowId, "cardNo", c.cardNo));
        });
        route("/card/bought", true, (m, b) -> {
            ownMember(m, b);
            List<Card> list = new ArrayList<>(memberCards(m));
            list.sort(Comparator.comparingLong((Card c) -> c.createTime).reversed());
            return ok(page(list.stream().map(c -> boughtJson(c, m)).toList(), b.containsKey("page") ? b : obj("pageSize", 1000)));
        });
    }

    private void route(String path, boolean auth, BiFunction<Member, JSONObject, JSONObject> h) {
        routes.put(path, new Route(auth, h));
    }

    // ------------------------------------------------------------------ test hooks

    synchronized String lastSmsCode(String mobile) { return lastCode.get(mobile); }

    /**
     * Takes the place of a payment notice: the first matching parking order, or else card flow, is
     * marked paid at the current time, a second call leaves the first pay time, and an unknown id
     * throws.
     */
    synchronized void markPaid(String id) {
        long t = now();
        for (Order o : orders) {
            if (o.id.equals(id)) {
                if (!o.flow.paid) { o.flow.paid = true; o.flow.payTime = t; }
                return;
            }
        }
        for (Card c : cards) {
            if (c.flowId.equals(id)) {
                if (c.paidTime == 0) c.paidTime = t;
                return;
            }
        }
        throw new IllegalArgumentException("no parking order or goods flow order " + id);
    }

    // ------------------------------------------------------------------ helpers: accounts, codes

    private JSONObject login(Member u) {
        String token = hex(digest("SHA-256", UUID.randomUUID() + ":" + rnd.nextLong())).substring(0, 40);
        tokens.put(token, u.id);
        return ok(obj("token", token, "member", memberJson(u)));
    }

    private void sendCode(String mobile, String purpose) {
        Sms s = new Sms();
        // The four-digit code goes only to standard output and to lastCode for lastSmsCode, rather
        // than to the phone as a text message, and it is valid for five minutes.
        s.code = String.format("%04d", rnd.nextInt(10000)); s.purpose = purpose; s.expires = now() + 5 * MIN;
        sms.put(mobile, s);
        lastCode.put(mobile, s.code);
        System.out.println("[backend] SMS code " + s.code + " for " + mobile + " (" + purpose + ")");
    }

    /** Checks the code last sent to mobile; consume=true uses it up. */
    private void checkCode(String mobile, String code, boolean consume) {
        Sms s = sms.get(mobile);
        if (s == null) throw new Refuse("请先获取验证码");
        if (!s.code.equals(code.trim())) throw new Refuse("验证码错误");
        if (now() > s.expires) { sms.remove(mobile); throw new Refuse("验证码已过期，请重新获取"); }
        if (consume) sms.remove(mobile);
    }

    private String mobile(JSONObject b) {
        String mobile = str(b, "mobile");
        if (mobile.isEmpty()) throw new Refuse("请输入手机号");
        if (!mobile.matches("1\\d{10}")) throw new Refuse("手机号格式不正确");
        return mobile;
    }

    private Member registered(String mobile) {
        Member u = byMobile(mobile);
        if (u == null) throw new Refuse("该手机号未注册");
        return u;
    }

    private Member byMobile(String mobile) {
        return members.values().stream().filter(x -> x.mobile.equals(mobile)).findFirst().orElse(null);
    }

    private static String password(String pw) {
        if (pw.length() < 6 || pw.length() > 20) throw new Refuse("密码长度应为6-20位");
        return pw;
    }

    private static void ownMember(Member m, JSONObject b) {
        String id = str(b, "memberId");
        if (!id.isEmpty() && !id.equals(m.id)) throw new Refuse("无权查看其他会员的信息");
    }

    private static JSONObject memberJson(Member u) {
        return obj("memberId", u.id, "nickname", u.nickname, "mobile", u.mobile, "avactorUrl", u.avatar);
    }

    // ------------------------------------------------------------------ helpers: cars, orders

    private Car boundCar(Member m, String plate) {
        if (plate.isEmpty()) throw new Refuse("车牌号不能为空");
        return cars.stream().filter(c -> c.memberId.equals(m.id) && c.unbindTime == 0 && c.plate.equalsIgnoreCase(plate))
                .findFirst().orElseThrow(() -> new Refuse("未找到该车辆"));
    }

    private JSONObject carJson(Car c) {
        JSONObject j = new JSONObject(true);
        j.put("memberCarId", c.id); j.put("carLicenseNum", c.plate); j.put("carLicenseColor", c.color);
        j.put("bindTime", c.bindTime); j.put("unbindTime", c.unbindTime);
        j.put("parkCount", orders.stream().filter(o -> o.memberId.equals(c.memberId) && o.plate.equals(c.plate)).count());
        j.put("cardGoodsId", cards.stream().filter(k -> k.carId.equals(c.id) && inUse(k)).map(k -> k.goodsId).findFirst().orElse(null));
        return j;
    }

    private List<Order> memberOrders(Member m) { return orders.stream().filter(o -> o.memberId.equals(m.id)).toList(); }

    private Order memberOrder(Member m, String id) {
        if (id.isEmpty()) throw new Refuse("缺少订单号");
        return memberOrders(m).stream().filter(o -> o.id.equals(id)).findFirst().orElseThrow(() -> new Refuse("订单不存在"));
    }

    private static boolean needPay(Order o) { return o.amount != (o.flow.paid ? o.amount : 0); }

    private Order payable(Member m, JSONObject b) {
        Order o = memberOrder(m, str(b, "parkingOrderId"));
        if (o.flow.paid) throw new Refuse("该订单已支付");
        if (!needPay(o)) throw new Refuse("该订单无需支付");
        return o;
    }

    private JSONObject orderJson(Order o) {
        Lot l = lots.get(o.lotId);
        int paid = o.flow.paid ? o.amount : 0;
        JSONObject j = new JSONObject(true);
        j.put("parkingOrderId", o.id); j.put("parkingOrderNo", o.no); j.put("memberId", o.memberId); j.put("deptId", o.lotId);
        j.put("carLicenseNumber", o.plate); j.put("carLiscenseColor", o.color);
        j.put("arriveTime", o.arrive); j.put("createTime", o.arrive); j.put("leaveTime", o.leave);
        j.put("status", o.leave > 0 ? 1 : 0);
        j.put("parkingTimeLen", ((o.leave > 0 ? o.leave : now()) - o.arrive) / MIN);
        j.put("flowsAfterDiscountMoney", o.amount); j.put("flowsDueAmount", o.amount); j.put("flowsPaidUp", paid);
        j.put("flowsPayStatus", o.flow.paid ? 1 : 0);
        j.put("totalAfterDiscountMoney", o.amount); j.put("totalDueAmount", o.amount); j.put("totalFreeCut", 0); j.put("totalPaidUp", paid);
        j.put("parkingLotInfo", lotInfo(l)); j.put("lotAddress", l.address); j.put("chargeDesc", l.chargeDesc);
        j.put("flowOrderList", List.of(flowJson(o)));
        return j;
    }

    private JSONObject flowJson(Order o) {
        JSONObject j = new JSONObject(true);
        j.put("flowOrderId", o.flow.id); j.put("flowOrderNumber", o.flow.number); j.put("parkingOrderId", o.id);
        j.put("paymentChannel", o.flow.channel); j.put("paymentTime", o.flow.payTime);
        j.put("afterDiscountMoney", o.amount); j.put("dueAmount", o.amount);
        j.put("payStatus", o.flow.paid ? 1 : 0); j.put("invoiced", o.flow.invoiced);
        j.put("cashierNo", lots.get(o.lotId).cashierNo);
        return j;
    }

    private JSONObject parkingFlowJson(Order o) {
        Lot l = lots.get(o.lotId);
        JSONObject j = new JSONObject(true);
        j.put("flowOrderId", o.flow.id); j.put("parkingOrderId", o.id); j.put("parkingOrderNo", o.no);
        j.put("parkingLotInfo", lotInfo(l)); j.put("lotAddress", l.address);
        j.put("carLicenseNumber", o.plate); j.put("carLiscenseColor", o.color);
        j.put("arriveTime", o.arrive); j.put("leaveTime", o.leave); j.put("status", o.leave > 0 ? 1 : 0);
        j.put("flowAfterDiscountMoney", o.amount); j.put("totalAfterDiscountMoney", o.amount);
        j.put("flowsPayStatus", o.flow.paid ? 1 : 0); j.put("paymentTime", o.flow.payTime);
        return j;
    }

    private static String lotInfo(Lot l) {
        return obj("lotName", l.name, "lotCenterLat", l.lat, "lotCenterLng", l.lng).toJSONString();
    }

    // ------------------------------------------------------------------ helpers: invoices, cards

    private JSONObject newInvoice(String memberId, JSONObject src, int amount, long time) {
        JSONObject inv = new JSONObject(true);
        String type = str(src, "invoiceType");
        inv.put("invoiceRecordId", "INV" + (++seq)); inv.put("memberId", memberId);
        inv.put("invoiceType", type); inv.put("headUpType", type);
        inv.put("invoiceHead", str(src, "invoiceHead")); inv.put("dutyParagraph", str(src, "dutyParagraph"));
        inv.put("invoiceContents", str(src, "invoiceContents").isEmpty() ? "停车费" : str(src, "invoiceContents"));
        inv.put("invoiceAmount", amount); inv.put("moreInformation", str(src, "moreInformation"));
        inv.put("email", str(src, "email")); inv.put("applicationTime", time); inv.put("invoiceStatus", 0);
        invoices.add(inv);
        return inv;
    }

    private Card newCard(String memberId, Car car, Goods g, String channel, String behavior, long createTime) {
        Card c = new Card();
        c.cardNo = "CARD" + (++seq); c.flowId = "GF" + seq; c.flowNumber = "G" + fmt("yyyyMMddHHmm", createTime) + seq;
        c.memberId = memberId; c.carId = car.id; c.plate = car.plate; c.goodsId = g.id;
        c.channel = channel; c.behavior = behavior; c.createTime = createTime; c.remainTimes = g.feeCount;
        cards.add(c);
        return c;
    }

    private List<Card> memberCards(Member m) { return cards.stream().filter(c -> c.memberId.equals(m.id)).toList(); }

    private long limitTime(Card c) { return c.paidTime == 0 ? 0 : c.paidTime + goods.get(c.goodsId).limitDay * DAY; }

    private boolean inUse(Card c) { return c.paidTime > 0 && now() < limitTime(c); }

    private String cardStatus(Card c) { return c.paidTime == 0 ? "待支付" : inUse(c) ? "使用中" : "已过期"; }

    private int saved(List<Card> list) {
        return list.stream().filter(c -> c.paidTime > 0).mapToInt(c -> goods.get(c.goodsId).original - goods.get(c.goodsId).current).sum();
    }

    private JSONObject goodsJson(Goods g, Member m) {
        JSONObject j = new JSONObject(true);
        j.put("cardGoodsId", g.id); j.put("feeCardName", g.name); j.put("feeCutRuleName", g.name);
        j.put("feeCount", g.feeCount); j.put("limitDay", g.limitDay);
        j.put("currentPrice", g.current); j.put("originalPrice", g.original); j.put("goodsDesc", g.desc);
        j.put("onSaleTime", g.onSale); j.put("offSaleTime", g.offSale);
        List<Card> paid = memberCards(m).stream().filter(c -> c.goodsId.equals(g.id) && c.paidTime > 0).toList();
        if (paid.stream().anyMatch(this::inUse)) j.put("status", "使用中");
        else if (!paid.isEmpty()) j.put("status", "已过期");
        return j;
    }

    private JSONObject boughtJson(Card c, Member m) {
        Goods g = goods.get(c.goodsId);
        JSONObject j = goodsJson(g, m);
        long limit = limitTime(c);
        j.put("cardNo", c.cardNo); j.put("carLicenseNum", c.plate); j.put("createTime", c.createTime);
        j.put("limitTime", limit); j.put("remainTimes", c.remainTimes);
        j.put("remainDay", c.paidTime == 0 ? g.limitDay : (int) Math.max(0, (limit - now() + DAY - 1) / DAY));
        j.put("status", cardStatus(c)); j.put("hasBuy", "1");
        j.put("goodsFlowOrderId", c.flowId); j.put("flowOrderNumber", c.flowNumber);
        j.put("payStatus", c.paidTime > 0 ? 1 : 0); j.put("dueAmount", g.current);
        j.put("paymentTime", c.paidTime > 0 ? fmt("yyyy-MM-dd HH:mm:ss", c.paidTime) : null);
        j.put("paymentChannel", c.channel); j.put("paymentBehavior", c.behavior);
        j.put("memberCarRelaId", c.carId); j.put("memberId", c.memberId); j.put("memberMobile", m.mobile);
        return j;
    }

    // ------------------------------------------------------------------ helpers: areas, paging, misc

    private void indexAreas(JSONArray list, String parent) {
        if (list == null) return;
        for (JSONObject a : objs(list)) {
            areas.put(a.getString("areaCode"), a);
            if (parent != null) areaParent.put(a.getString("areaCode"), parent);
            indexAreas(a.getJSONArray("child"), a.getString("areaCode"));
        }
    }

    private boolean under(String code, String range) {
        for (String c = code; c != null; c = areaParent.get(c)) if (c.equals(range)) return true;
        return false;
    }

    private String regionName(String code) {
        String p = areaParent.get(code);
        String city = p == null ? "" : areas.get(p).getString("areaName");
        return city + areas.get(code).getString("areaName");
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    private static JSONObject page(List<?> all, JSONObject b) {
        int page = Math.max(1, b.getIntValue("page"));
        int size = b.getIntValue("pageSize") <= 0 ? 10 : b.getIntValue("pageSize");
        long from = (long) (page - 1) * size;
        JSONObject r = new JSONObject(true);
        r.put("rows", from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + size))));
        r.put("total", all.size()); r.put("page", page); r.put("pageSize", size);
        return r;
    }

    private String prepayId() {
        return "wx" + fmt("yyyyMMddHHmmss", now()) + String.format("%010d", (long) rnd.nextInt(1_000_000_000) * 10 + rnd.nextInt(10));
    }

    static JSONObject env(String code, String msg, Object body) {
        JSONObject e = new JSONObject(true);
        e.put("code", code); e.put("msg", msg);
        if (body != null) e.put("body", body);
        return e;
    }

    private static JSONObject ok(Object body) { return env("1000", "成功", body); }

    private static JSONObject obj(Object... kv) {
        JSONObject j = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    private static String str(JSONObject b, String key) {
        Object v = b.get(key);
        return v == null ? "" : v.toString().trim();
    }

    private static String need(JSONObject b, String key, String msg) {
        String v = str(b, key);
        if (v.isEmpty()) throw new Refuse(msg);
        return v;
    }

    private static List<JSONObject> objs(JSONArray a) {
        return a == null ? List.of() : a.toJavaList(JSONObject.class);
    }

    private static String fmt(String pattern, long time) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return f.format(new Date(time));
    }

    private static byte[] digest(String alg, String s) {
        try {
            return MessageDigest.getInstance(alg).digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String hash(String pw) { return hex(digest("SHA-256", "backend-salt:" + pw)); }
}
