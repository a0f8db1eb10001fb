/*
 * Stand-in for the game's pay server (not rebuilt here): a small HTTP server on 127.0.0.1, at the
 * port and paths of the SDK's properties. It signs the Alipay order info that is POSTed to
 * sdk.orderurl (SHA256withRSA, a key made at start; an empty answer when the order has no app_id)
 * and answers WeChat order requests at wxgetorder.url (retcode and retmsg when the fee isn't
 * positive).
 */
package com.solvara.moewill.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telvato.utils.GameUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

public class PayServer {
    private final HttpServer server;
    private final KeyPair key;
    private final String appid;
    private final String mchid;
    /** The last request's body (Alipay) or query (WeChat). */
    public volatile String lastRequest;

    public PayServer(Properties properties) throws IOException, GeneralSecurityException {
        appid = properties.getProperty("weixin.appid");
        mchid = properties.getProperty("weixin.mchid");
        key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        URI sign = URI.create(properties.getProperty("sdk.orderurl"));
        URI order = URI.create(properties.getProperty("wxgetorder.url"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", sign.getPort()), 0);
        server.createContext(sign.getPath(), this::signOrder);
        server.createContext(order.getPath(), this::wxOrder);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void signOrder(HttpExchange exchange) throws IOException {
        String orderInfo = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        lastRequest = orderInfo;
        String app = GameUtils.getURLParams(orderInfo).get("app_id");
        reply(exchange, GameUtils.isEmpty(app) ? "" : URLEncoder.encode(sign(orderInfo), StandardCharsets.UTF_8));
    }

    private void wxOrder(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        lastRequest = query;
        Map<String, String> params = GameUtils.getURLParams(query);
        JSONObject json = new JSONObject();
        if (Integer.parseInt(params.get("fee")) <= 0) {
            json.put("retcode", -1);
            json.put("retmsg", "fee must be positive");
        } else {
            Map<String, String> pay = new TreeMap<>();
            pay.put("appid", appid);
            pay.put("partnerid", mchid);
            pay.put("prepayid", "wx" + UUID.nameUUIDFromBytes(query.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
            pay.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
            pay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            pay.put("package", "Sign=WXPay");
            json.putAll(pay);
            json.put("sign", sign(pay.toString()));
        }
        reply(exchange, json.toJSONString());
    }

    private String sign(String text) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key.getPrivate());
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
