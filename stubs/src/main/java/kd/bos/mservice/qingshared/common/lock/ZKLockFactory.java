// Stand-in for the shared integration module's lock factory on ZooKeeper; no ZooKeeper is run here.
package kd.bos.mservice.qingshared.common.lock;

import com.kingdee.bos.qing.common.lock.LockFactory;

public class ZKLockFactory extends LockFactory {
}
