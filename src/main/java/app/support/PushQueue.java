package app.support;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import backend.Registry;
import binding.InstanceFactory;
import runtime.Planner;
import schedule.Dispatcher;
import storage.Store;
import supply.Source;
import sync.Guard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class PushQueue implements InstanceFactory {

	/**
	 * Field types depend on the constructor. Each method casts to its own types, so it works only
	 * on an instance built for it.
	 */
	public final Object queue;
	public final Object prefixes;
	public final Object suffixes;
	public final Object exact;
	public final Object executor;

	// restores items from a prior session into an in-memory queue
	public static PushQueue restore(SharedPreferences preferences, ScheduledThreadPoolExecutor scheduledThreadPoolExecutor) {
		PushQueue pushQueue = new PushQueue(preferences, scheduledThreadPoolExecutor);
		// Clears and reloads under the queue lock, so no reader sees a half-restored queue.
		synchronized (((ArrayDeque) pushQueue.queue)) {
			((ArrayDeque) pushQueue.queue).clear();
			String string = ((SharedPreferences) pushQueue.prefixes).getString((String) pushQueue.suffixes, "");
			// A stored value without the separator is ignored, so it is not restored.
			if (!TextUtils.isEmpty(string) && string.contains((String) pushQueue.exact)) {
				// Limit -1 keeps trailing empty pieces, which the loop drops: "a,,b," restores a
				// and b.
				String[] split = string.split((String) pushQueue.exact, -1);
				if (split.length == 0) {
					Log.e("FirebaseMessaging", "Corrupted queue. Please check the queue contents and item separator provided");
				}
				for (String str : split) {
					if (!TextUtils.isEmpty(str)) {
						((ArrayDeque) pushQueue.queue).add(str);
					}
				}
			}
		}
		return pushQueue;
	}

	// adds an item to the tail of the queue.
	public boolean enqueue(String str) {
		// Empty items and items containing the separator are refused, because they would not split
		// back correctly.
		if (TextUtils.isEmpty(str) || str.contains((String) exact)) {
			return false;
		}
		synchronized (((ArrayDeque) queue)) {
			boolean add = ((ArrayDeque) queue).add(str);
			// Every successful change schedules a DispatchTask on the executor.
			if (add) {
				((ScheduledThreadPoolExecutor) executor).execute(new DispatchTask(5, this));
			}
			return add;
		}
	}

	// determines whether a given package is subject to VPN-exemption rules.
	public boolean isExempt(String str) {
		var prefixList = (ArrayList) this.prefixes;
		// Exempt needs a prefix or exact match and no never-exempt prefix. The first classifier
		// must not support it; for exact-only matches neither may the second.
		if (str == null || str.isEmpty()) {
			return false;
		}
		boolean matched = false;
		int index = 0;
		for (; !matched && index < prefixList.size(); ++index) {
			matched = str.startsWith((String) prefixList.get(index));
		}
		if (!matched && !((HashSet) exact).contains(str)) {
			return false;
		}
		var neverList = (ArrayList) suffixes;
		int length = neverList.size();
		for (int i = 0; i < length; i++) {
			if (str.startsWith((String) neverList.get(i))) {
				return false;
			}
		}
		return !((PackageClassifier) queue).matches(str)
				&& (matched || !((PackageClassifier) executor).matches(str));
	}

	// retrieves, but does not remove, the head of the queue
	public String peekItem() {
		synchronized (((ArrayDeque) queue)) {
			return (String) ((ArrayDeque) queue).peek();
		}
	}

	// removes the specified item from the queue and, if successful, schedules subsequent processing
	public boolean removeItem(Object obj) {
		synchronized (((ArrayDeque) queue)) {
			boolean remove = ((ArrayDeque) queue).remove(obj);
			if (remove) {
				((ScheduledThreadPoolExecutor) executor).execute(new DispatchTask(5, this));
			}
			return remove;
		}
	}

	@Override
	public Object get() {
		var executor = (Executor) ((Source) this.prefixes).get();
		Registry settings = (Registry) ((Source) this.suffixes).get();
		var thirdParamFactory = (Planner) ((Planner) this.exact).get();
		var store = (Store) ((Source) this.queue).get();
		var guard = (Guard) ((Source) this.executor).get();
		return new Dispatcher(executor, settings, thirdParamFactory, store, guard);
	}

	// comma-delimited lists are split into non-empty entries
	public PushQueue(String prefixList, String exactList, String suffixList, PackageClassifier cls1, PackageClassifier cls2) {
		// Null lists stay empty, and empty pieces from ",," or a trailing comma are skipped.
		this.prefixes = new ArrayList();
		this.exact = new HashSet();
		this.suffixes = new ArrayList();
		if (prefixList != null) {
			for (String part : prefixList.split(",")) {
				if (!part.isEmpty()) ((ArrayList) this.prefixes).add(part);
			}
		}
		if (exactList != null) {
			for (String part : exactList.split(",")) {
				if (!part.isEmpty()) ((HashSet) this.exact).add(part);
			}
		}
		if (suffixList != null) {
			for (String part : suffixList.split(",")) {
				if (!part.isEmpty()) ((ArrayList) this.suffixes).add(part);
			}
		}
		this.queue = cls1;
		this.executor = cls2;
	}

	// a what's-new tip: its id, title, text, button label and the kind of screen it opens
	public PushQueue(String id, String title, String text, String button, String kind) {
		this.prefixes = id;
		this.suffixes = title;
		this.exact = text;
		this.queue = button;
		this.executor = kind;
	}

	/**
	 * @param sp the SharedPreferences containing the queue items.
	 * @param scheduledExecutor the executor used to schedule tasks in response to item manipulations.
	 */
	public PushQueue(SharedPreferences sp, ScheduledThreadPoolExecutor scheduledExecutor) {
		this.queue = new ArrayDeque();
		this.prefixes = sp;
		this.suffixes = "topic_operation_queue";
		this.exact = ",";
		this.executor = scheduledExecutor;
	}
	
}
