/*
 * Plugs the integrated implementations into the shared Qing framework at startup. It installs the
 * ERP logger, picks a global lock factory, registers the session-factory and response strategies,
 * and sets the web request dispatcher.
 */
package kd.bos.web.qing.integration.service;

import com.kingdee.bos.qing.common.extension.api.AbstractQingInitializeService;
import com.kingdee.bos.qing.common.framework.web.dependency.QingWebRequestDispatcher;
import com.kingdee.bos.qing.common.lock.LockFactory;
import com.kingdee.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.kingdee.bos.qing.util.LogUtil;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.mservice.qingshared.common.lock.CosmicLockFactory;
import kd.bos.mservice.qingshared.common.lock.ZKLockFactory;
import kd.bos.mservice.qingshared.common.log.IERPLogger;
import kd.bos.mservice.qingshared.integration.COSMICResponseImpl;
import kd.bos.mservice.qingshared.integration.SessionFactoryStrategyImpl;
import kd.bos.web.qing.impl.QingWebDispatcherImpl;

public class QingSharedWebactionsInitializeService extends AbstractQingInitializeService {
    @Override
    public void initialize() {
        LogUtil.setImpl(new IERPLogger());
        this.setGlobalLockFactory();
        CustomStrategyRegistrar.register(new SessionFactoryStrategyImpl());
        CustomStrategyRegistrar.register(new COSMICResponseImpl());
        QingWebRequestDispatcher.setImpl(new QingWebDispatcherImpl());
    }

    @Override
    public int initializationOrder() {
        // Order value reported to the initialization framework alongside the other
        // AbstractQingInitializeService implementations.
        return 2;
    }

    private void setGlobalLockFactory() {
        String configUrlType = ConfigUtils.getConfigUrlType();
        // A zookeeper config type, in any letter case, selects ZooKeeper locks. Any other config
        // type, or null, falls back to CosmicLockFactory.
        if ("zookeeper".equalsIgnoreCase(configUrlType)) {
            LockFactory.setImpl(new ZKLockFactory());
        } else {
            LockFactory.setImpl(new CosmicLockFactory());
        }
    }
}
