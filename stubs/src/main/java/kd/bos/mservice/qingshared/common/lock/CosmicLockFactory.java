// Stand-in for the shared integration module's lock factory on the platform's own lock service;
// that service is not rebuilt here.
package kd.bos.mservice.qingshared.common.lock;

import com.kingdee.bos.qing.common.lock.LockFactory;

public class CosmicLockFactory extends LockFactory {
}
