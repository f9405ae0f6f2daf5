package com.zenmebex.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.zenmebex.android.data.ResourceDependency;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.configuration.GatheringConfiguration;
import com.zenmebex.android.util.BroadcastUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GatheringSyncService extends LocalService {

    static final String LOG_TAG = "com.zenmebex.unc.charlotte.alumniperks.GatheringSyncService";
	public static final String SERVICE_ID = "com.zenmebex.unc.charlotte.alumniperks.GatheringSyncService";
	
	public static Context serviceContext;
	public static final String ACTION_START = "com.zenmebex.unc.charlotte.alumniperks.GatheringSyncService.ACTION_START";
	public static final String ACTION_STOP = "com.zenmebex.unc.charlotte.alumniperks.GatheringSyncService.ACTION_STOP";
	
	ResourceDependencySyncExecutor executor;
	

	public boolean isSyncing() {
		return executor.isSyncing();
	}
	
	/**
	 * Stores the caller's application context in a static field before starting the service; the
	 * gathering id travels as the "gathering_id" extra.
	 */
	public static void execute(Context context, Gathering gathering) {
		GatheringSyncService.serviceContext = context.getApplicationContext();
		Intent syncIntent = new Intent(context, GatheringSyncService.class);
		syncIntent.putExtra("gathering_id", gathering.getId());
		context.startService(syncIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		executor = new ResourceDependencySyncExecutor();
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing or inaccessible gathering is ignored, and the service still returns
		// not-sticky.
		Gathering gathering = getGDApplication().getGathering(intent.getExtras());

		if(gathering != null && gathering.isAccessible()) {
			executor.sync(gathering);
		}
		
		return Service.START_NOT_STICKY;
	}
	
	class ResourceDependencySyncExecutor extends ThreadPoolExecutor {

        List<ResourceSync> resourceSyncs = new ArrayList<ResourceSync>();

		ResourceDependencySyncExecutor() {
			// Fixed pool of four threads with an unbounded queue, so extra resource syncs wait
			// rather than being rejected.
			super(4, 4, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            prestartAllCoreThreads();
		}

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);

            // Update last sync date once all resources have been synchronized
            Gathering gathering = ((ResourceSync) r).getGathering();
            if (isSyncFinished(gathering)) {
                gathering.setLastSyncDate(new Date());
            }

            // Only when the queue is drained and every tracked sync is finished or cancelled is
            // the list cleared and ACTION_STOP broadcast.
            synchronized(resourceSyncs) {

                if(getQueue().isEmpty() && !isSyncing()) {
                    resourceSyncs.clear();
                    BroadcastUtils.sendLocal(GatheringSyncService.this, new Intent(ACTION_STOP));
                }
            }
        }

        boolean isSyncing() {
            synchronized(resourceSyncs) {
                for(ResourceSync resourceSync : resourceSyncs) {
                    if(!resourceSync.isFinished()) return true;
                }

                return false;
            }
		}

		/**
		 * Earlier syncs are cancelled first; any that already ran stay completed, and a cancelled
		 * one is skipped when its run comes.
		 */
		void sync(Gathering gathering) {
			cancelCurrentSyncs();

            List<ResourceSync> gatheringSyncs = new ArrayList<ResourceSync>();

            GatheringConfiguration configuration = gathering.getConfiguration();

            for(ResourceDependency dependentResource : configuration.getDependentResources()) {
                gatheringSyncs.add(new ResourceLoader(dependentResource));
            }

            for(ResourceDependency unusedResource : configuration.getUnusedResources()) {
                gatheringSyncs.add(new ResourceUnloader(unusedResource));
            }

            // ACTION_START goes out only on the change from idle to syncing, so a sync started
            // during another sends no second start.
            synchronized(resourceSyncs) {
                if(!isSyncing()) {
                    BroadcastUtils.sendLocal(GatheringSyncService.this, new Intent(ACTION_START));
                }

                resourceSyncs.addAll(gatheringSyncs);
            }

            // Tasks are submitted outside the lock so afterExecute, which takes the same lock,
            // isn't blocked while queueing.
            for(ResourceSync resourceSync : gatheringSyncs) {
                execute(resourceSync);
            }
		}

		void cancelCurrentSyncs() {
            synchronized(resourceSyncs) {
                for(ResourceSync resourceSync : resourceSyncs) {
                    resourceSync.cancel();
                }
            }
        }

        /**
         * Only syncs for the same gathering id count; an empty list, or none for this gathering,
         * yields true.
         */
        private boolean isSyncFinished(Gathering gathering) {
            synchronized(resourceSyncs) {
                boolean skipped = false;
                for(ResourceSync resourceSync : resourceSyncs) {
                    // Check finished state only for this gathering
                    if (resourceSync.getGathering().getId() != gathering.getId()) {
                        continue;
                    }

                    if(!resourceSync.isFinished()) {
                        return false;
                    }

                    // A cancelled sync that never ran counts unless a later sync of this gathering follows it
                    skipped = resourceSync.cancelled && !resourceSync.completed;
                }

                return !skipped;
            }
		}
	}
	
	abstract class ResourceSync implements Runnable {
		
		final ResourceDependency dependency;
		volatile boolean completed = false;
		volatile boolean cancelled = false;
		
		ResourceSync(ResourceDependency dependency) {
			this.dependency = dependency;
		}
		
		/**
		 * A sync that already completed stays completed rather than being marked cancelled.
		 */
		public void cancel() {
			cancelled = !completed;
		}

        public Gathering getGathering() {
            return dependency.getGathering();
        }
		
		public boolean isFinished() {
			return cancelled || completed;
		}
		
		@Override
		public void run() {
			if(!cancelled) {
				try {
					sync();
				} finally {
					completed = true;
				}
			}
		}
		
		protected abstract void sync();
	}
	
	class ResourceLoader extends ResourceSync {
		
		ResourceLoader(ResourceDependency dependency) {
			super(dependency);
		}
		
		@Override
		public void sync() {
			dependency.load(getResources(), getContentResolver());
		}
	}
	
	class ResourceUnloader extends ResourceSync {
		
		ResourceUnloader(ResourceDependency dependency) {
			super(dependency);
		}
		
		@Override
		public void sync() {
            // The ETag for the resource is dropped before unloading, so a later load won't be
            // treated as unchanged.
            this.dependency.getGathering().getETagStore().remove(this.dependency.getResourceId());
			this.dependency.unload(getContentResolver());
		}
	}
	
}
