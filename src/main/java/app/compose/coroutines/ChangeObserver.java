/*
 * Turns a content change notification into a refresh of one target, chosen by the kind code fixed
 * at construction. The Handler passed to the constructor goes to ContentObserver, which uses it to
 * deliver onChange. The target must match the type its kind expects, or the cast in onChange
 * throws ClassCastException.
 */
package app.compose.coroutines;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import app.ai.HomeFragment;
import app.contacts.cache.ContactMetadataCache;
import app.conversation.ConversationListCache2;
import app.conversation.ConversationListFragment;
import app.messaging3.PruneReport;

import com.lannerix.jennamessages.compose.NewConversationActivity;

public final class ChangeObserver extends ContentObserver {
	public final int kind;
	public final Object target;

	@Override
	public void onChange(boolean selfChange) {
		switch(kind) {
			case 0:
				NewConversationActivity activity = (NewConversationActivity) target;
				activity.loadContacts(false);
				break;
			case 1:
				ContactMetadataCache metadataCache = (ContactMetadataCache) target;
				metadataCache.requestRefresh(true);
				break;
			case 2:
				ConversationListCache2 conversationList = (ConversationListCache2) target;
				conversationList.requestReconcile();
				break;
			case 3:
				Uri mmsSmsUri = ConversationListFragment.mmsSmsUri;
				ConversationListFragment fragment = (ConversationListFragment) target;
				fragment.loadConversations(false);
				break;
			case 4:
				HomeFragment homeFragment = (HomeFragment) target;
				homeFragment.loadInbox();
				homeFragment.loadAccount();
				break;
			// Any kind other than 0 to 4 lands here and runs the listener of a PruneReport target.
			default:
				PruneReport report = (PruneReport) target;
				report.listener.invoke();
				break;
		}
	}

	public ChangeObserver(Object target, Handler handler, int kind) {
		super(handler);
		this.kind = kind;
		this.target = target;
	}
}
