// Stand-in for the host engine's named daemon thread factory.
package org.norsator.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class CustomizableThreadFactory implements ThreadFactory {

    private final String namePrefix;

    private final AtomicInteger count = new AtomicInteger();

    public CustomizableThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, namePrefix + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
