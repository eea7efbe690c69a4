/*
 * Tests the service loading framework with a module that reports its start from a separate thread,
 * so a start completes after the call that began it. One test registers two interfaces served by
 * the same module class, one slot of which fails, and checks that the other slot is still injected
 * when a blocking load returns. The other checks that a service whose first start reports an error
 * can be started again. The factory installed globally for the first test is removed after every
 * test.
 */
package com.pv.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.pv.service.impl.ServiceManager;
import com.pv.service.provider.ModuleDescriptor;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceConnection2;
import com.pv.service.provider.ServiceProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceLoaderTest {

    @ServiceInterface
    public interface Late {}

    @ServiceInterface
    public interface Later {}

    /**
     * A module that reports its start from another thread, so open() returns false; as a Later,
     * it reports it after 300 ms.
     */
    public static class LateModule extends ServiceBase implements Late, Later {
        public LateModule(ServiceProvider provider) {
            super(provider);
        }

        @Override
        protected void doStart() {
            // The same module class serves both interfaces, so the registered type picks the
            // delay: 300 ms as a Later, none as a Late.
            final boolean later = getServiceInfo().type == Later.class;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(later ? 300 : 0);
                    } catch (InterruptedException e) {
                    }
                    // Called from the new thread, after doStart has already returned.
                    notifyStarted();
                }
            }).start();
        }
    }

    public static class Client implements ServiceTag {
        /**
         * refuse always throws; the first slot names it as its providerIDField, and the test
         * expects that failure not to keep the second slot from loading.
         */
        @ServiceField(sessionDataRequired = false, providerIDField = "refuse") public Late first;
        @ServiceField(sessionDataRequired = false) public Later second;

        public void refuse() {
            throw new IllegalStateException("refused");
        }
    }

    /** A service whose first start fails and whose next start succeeds. */
    public static class Retried extends ServiceBase {
        private int starts;

        public Retried() {
            super(null);
        }

        @Override
        protected void doStart() {
            // starts is 0 on the first call, so that call reports an error and leaves starts at 1;
            // every later call takes the notifyStarted branch.
            if (starts++ == 0)
                reportError(new IllegalStateException("first start"));
            else
                notifyStarted();
        }

        void start() throws ServiceException {
            start(RuntimeEnvironment.getApplication(), null, true);
        }
    }

    @After
    public void dropFactory() {
        // setFactory is called on the class itself, so a factory set in one test would otherwise
        // remain for the next.
        ServiceConnection2.setFactory(null);
    }

    @Test
    public void failedAsyncSlotLoadsNextSlotOnce() throws Exception {
        ServiceManager manager = new ServiceManager(RuntimeEnvironment.getApplication(), ServiceManager.TraceMode.NONE);
        manager.addRegistration(ModuleDescriptor.createDefault());
        manager.addRegistration(new ModuleDescriptor(Late.class, null, null, null, null, LateModule.class, null));
        manager.addRegistration(new ModuleDescriptor(Later.class, null, null, null, null, LateModule.class, null));
        ServiceConnection2.setFactory(manager);

        Client client = new Client();
        new ServiceLoader(RuntimeEnvironment.getApplication(), new ServiceDependencies(client)).loadBlocking();

        // The optional first slot failed in its onLoaded method; the second, started late too, is
        // injected before the load reports its end.
        assertNotNull(client.second);
    }

    @Test
    public void aStartAfterAFailedStartSucceeds() throws Exception {
        Retried service = new Retried();
        try {
            service.start();
            fail("the first start should fail");
        } catch (ServiceException expected) {
        }
        service.start();
    }
}
