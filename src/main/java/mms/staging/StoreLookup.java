package mms.staging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StoreLookup implements f5.a_2 {
   public final int switchingField;
   public final SharedPrefsCallbackStore store;

   public StoreLookup(SharedPrefsCallbackStore store, int which) {
      super();
      this.switchingField = which;
      this.store = store;
   }

   @Override
   public final Object invoke() {
      switch (this.switchingField) {
         case 0:
            {
               // Reads all entries once and reuses that map for both notice lookups and the key
               // scan below.
               Map<String, ?> all = this.store.prefs.getAll();
               Object terminalValue = all.get("outgoing_uncorrelated_terminal_notice_v1");
               String terminalJson;
               // A missing key or a value of any non-String type counts as having no notice rather
               // than as an error.
               if (terminalValue instanceof String) {
                  terminalJson = (String) terminalValue;
               } else {
                  terminalJson = null;
               }
               ConversationRef notice;
               if (terminalJson != null) {
                  notice = SharedPrefsCallbackStore.parseNotice(terminalJson);
               } else {
                  notice = null;
               }
               Object quarantineValue = all.get("outgoing_quarantine_notice");
               String quarantineJson;
               if (quarantineValue instanceof String) {
                  quarantineJson = (String) quarantineValue;
               } else {
                  quarantineJson = null;
               }
               ConversationRef quarantineNotice = quarantineJson != null ? SharedPrefsCallbackStore.parseNotice(quarantineJson) : null;
               // The terminal notice wins; the quarantine notice is used only when the terminal
               // one is absent or parses to null.
               if (notice == null) {
                  notice = quarantineNotice;
               }
               Object result;
               if (notice != null) {
                  result = new NoticeFound(notice);
               } else {
                  // Neither notice parsed at this point. If either notice key exists anyway, the
                  // block falls through to NoNotice; the keys are scanned only when both are
                  // missing.
                  noticeKeysPresent: {
                     if (!all.containsKey("outgoing_uncorrelated_terminal_notice_v1")
                           && !all.containsKey("outgoing_quarantine_notice")) {
                        Set<String> keys = all.keySet();
                        scan: {
                           // An empty key set skips the scan and yields NoticeFound(null).
                           if (keys == null || !keys.isEmpty()) {
                              Iterator<String> iterator = keys.iterator();
                              String key;
                              boolean quarantinePrefix;
                              Set quarantineKeys;
                              do {
                                 if (!iterator.hasNext()) {
                                    break scan;
                                 }
                                 key = iterator.next();
                                 // A key that passes this detail-prefix test ends the loop, and
                                 // the result is NoNotice.
                                 if (n5.s_2.c0(key, "outgoing_uncorrelated_terminal_detail_v1_", false)) {
                                    break;
                                 }
                                 // The loop also stops, giving NoNotice, at a key that is in
                                 // uncorrelatedNoticeKeys or quarantineNoticeKeys, or that passes
                                 // the quarantine-prefix test without being the quarantine notice
                                 // key or a member of quarantineNoticeKeys; any other key is
                                 // skipped.
                                 quarantinePrefix = n5.s_2.c0(key, "outgoing_quarantine_", false);
                                 quarantineKeys = SharedPrefsCallbackStore.quarantineNoticeKeys;
                              } while ((!quarantinePrefix || key.equals("outgoing_quarantine_notice") || quarantineKeys.contains(key))
                                    && !SharedPrefsCallbackStore.uncorrelatedNoticeKeys.contains(key) && !quarantineKeys.contains(key));
                              break noticeKeysPresent;
                           }
                        }
                        // Every key was skipped, so the result is a NoticeFound that holds no
                        // notice.
                        return new NoticeFound(null);
                     }
                  }
                  result = NoNotice.INSTANCE;
               }
               return result;
            }
         case 1:
            {
               SharedPrefsCallbackStore store = this.store;
               // The clock is read once, and its long value is the reference time for the prune.
               PruneResult pruneResult = store.prune(((Number) store.clock.invoke()).longValue());
               Object result;
               if (pruneResult instanceof PruneSucceeded) {
                  CallbackPruneReport report = ((PruneSucceeded) pruneResult).report;
                  result = new Pruned(report);
               } else {
                  // Any result other than PruneSucceeded or PruneFailed throws Q4.d_2.
                  if (!(pruneResult instanceof PruneFailed)) {
                     throw new Q4.d_2();
                  }
                  UriPartSource reason = ((PruneFailed) pruneResult).reason;
                  result = new FailureOutcome(reason);
               }
               return result;
            }
         default:
            {
               LoadResult loadResult = this.store.scanRecords();
               // A LoadFailed result skips this block and returns FailedResult2 with its reason;
               // any type other than these two throws.
               if (!(loadResult instanceof LoadFailed)) {
                  if (!(loadResult instanceof LoadSucceeded)) {
                     throw new Q4.d_2();
                  }
                  LoadSucceeded loaded = (LoadSucceeded) loadResult;
                  // Records pass through steps built with LeaseState.INSTANCE, then G5.m_2 with
                  // arguments 16 and 17, then RecordComparator(1), which compares outcome receive
                  // times, before being collected into a list.
                  R4.q_2 recordSequence = R4.j.J0(loaded.records);
                  LeaseState leaseState = LeaseState.INSTANCE;
                  m5.e_2 firstStep = new m5.e_2(recordSequence, leaseState, 0);
                  G5.m_2 secondFilter = new G5.m_2(16);
                  m5.e_2 secondStep = new m5.e_2(firstStep, secondFilter, 0);
                  G5.m_2 thirdFilter = new G5.m_2(17);
                  m5.e_2 thirdStep = new m5.e_2(secondStep, thirdFilter, 0);
                  RecordComparator comparator = new RecordComparator(1);
                  List records = m5.i.L(new m5.e_2(thirdStep, comparator, 2));
                  // At most 64 records are returned; hasMore tells whether more were left out.
                  Iterable firstRecords = R4.j.e1(records, 64);
                  int capacity = R4.l_2.C0(firstRecords, 10);
                  ArrayList callbacks = new ArrayList<>(capacity);
                  Iterator iterator = firstRecords.iterator();

                  while (iterator.hasNext()) {
                     TerminalRecord record = (TerminalRecord) iterator.next();
                     MmsTransportCallbackIdentity identity = record.identity;
                     boolean acknowledged;
                     // Any acknowledgement time, zero included, marks the callback as
                     // acknowledged; only null leaves it unacknowledged.
                     if (record.acknowledgedAtMillis != null) {
                        acknowledged = true;
                     } else {
                        acknowledged = false;
                     }

                     MmsTransportCallbackOutcome outcome = record.outcome;
                     OutgoingCorrelation correlation = record.outgoingCorrelation;
                     long createdAtMillis = record.createdAtMillis;
                     callbacks.add(new MmsOutgoingTerminalCallback(identity, outcome, correlation, createdAtMillis, acknowledged));
                  }

                  boolean hasMore;
                  // hasMore checks the full list size, not the trimmed page, so 70 records give 64
                  // callbacks with true and exactly 64 give false.
                  if (records.size() <= 64) {
                     hasMore = false;
                  } else {
                     hasMore = true;
                  }

                  // Corruption issues are passed through as loaded and are not limited to the
                  // returned page.
                  ArrayList corruptionIssues = loaded.corruptionIssues;
                  return new LoadedRecords(callbacks, corruptionIssues, hasMore);
               }
               UriPartSource reason = ((LoadFailed) loadResult).reason;
               return new FailedResult2(reason);
            }
      }
   }
}
