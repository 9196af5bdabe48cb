package com.bravivio.stub.backend.link;

import com.bravivio.stub.backend.BackendServer;
import com.bravivio.stub.backend.Store;

/**
 * Registers the link module's URLs (LRequestHelper, the pay URLs and the app's WeChat/Alipay author checks).
 */
public class LinkApi {

    public static void register(BackendServer server) {
        Store store = server.getStore();
        LinkTables tables = store.module(LinkTables.class);
        PayApi pay = new PayApi(store, tables);
        RedApi red = new RedApi(store, tables, pay);
        ForwardApi forward = new ForwardApi(store, tables, pay);
        TakeMoneyApi takeMoney = new TakeMoneyApi(store, tables, pay);
        AuthorApi author = new AuthorApi(tables);

        server.register("mobile/pay/order/addOrder", pay::addOrder);
        server.register("mobile/pay/order/updateOrder", pay::updateOrder);
        server.register("mobile/pay/checkBalance", pay::checkBalance);
        server.register("mobile/pay/doBalancePay", pay::doBalancePay);
        server.register("mobile/pay/doWxPay", pay::doWxPay);
        server.register("mobile/pay/doAliPay", pay::doAliPay);
        server.register("pay/wx/app", pay::wxApp);
        server.register("pay/ali/app", pay::aliApp);
        server.register("mobile/link/user/validatePayPassword", pay::validatePayPassword);

        server.register("mobile/bravivio/red/addRed", red::addRed);
        server.register("mobile/bravivio/red/takeRed", red::takeRed);
        server.register("mobile/bravivio/red/showRoundRed", red::showRoundRed);
        server.register("mobile/bravivio/red/showRedDetails", red::showRedDetails);
        server.register("mobile/bravivio/red/showRedRecord", red::showRedRecord);
        server.register("mobile/bravivio/red/showTakeRed", red::showTakeRed);
        server.register("mobile/bravivio/red/showCountRed", red::showCountRed);

        server.register("mobile/link/user/showUserInfo", forward::showUserInfo);
        server.register("mobile/link/forward/forwardMoney", forward::forwardMoney);
        server.register("mobile/link/forward/showForwardDetails", forward::showForwardDetails);
        server.register("mobile/link/forward/takeForwardMoney", forward::takeForwardMoney);

        server.register("mobile/link/takemoney/addTakeMoney", takeMoney::addTakeMoney);
        server.register("mobile/link/takemoney/payInMoney", takeMoney::payInMoney);
        server.register("mobile/link/takemoney/showConfig", takeMoney::showConfig);

        server.register("mobile/link/checkWxAuthor", author::checkWxAuthor);
        server.register("wx/user/author", author::checkWxAuthor);
        server.register("mobile/link/checkAliAuthor", author::checkAliAuthor);
        server.register("ali/user/author", author::checkAliAuthor);
        server.register("mobile/link/doAliLogin", author::doAliLogin);
        server.register("mobile/link/checkQqAuthor", author::checkQqAuthor);
        server.register("mobile/link/app/checkApp", author::checkApp);
    }
}
