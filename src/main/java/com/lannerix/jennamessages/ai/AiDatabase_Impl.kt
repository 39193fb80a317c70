/*
 * Supplies the concrete database that AiDatabase declares. It hands Room an open delegate built by
 * AiDatabaseOpenHelper, tracks changes on the single table ai_received_messages, and exposes one
 * message DAO. It registers no type converters and no automatic migrations, so nothing here
 * migrates the schema automatically.
 */
package com.lannerix.jennamessages.ai

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import kotlin.reflect.KClass
import app.ai.store.AiDatabaseOpenHelper
import app.ai.store.AiReceivedMessageDao
import app.ai.store.AiReceivedMessageDao_Impl

@Suppress("WRONG_MODIFIER_TARGET", "USELESS_ANNOTATION", "REDUNDANT_MODIFIER_FOR_TARGET")
public class AiDatabase_Impl : AiDatabase() {
  /**
   * The DAO is built on the first getMessageDao call, and the same instance is returned on every
   * later call.
   */
  private val _messageDao: Lazy<AiReceivedMessageDao> = lazy {
    AiReceivedMessageDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = AiDatabaseOpenHelper(this)
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // With empty shadow-table and view maps, only writes to ai_received_messages itself invalidate
    // observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "ai_received_messages")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The DAO is listed with an empty converter list, so it needs no converter classes.
    _typeConvertersMap.put(AiReceivedMessageDao::class, emptyList())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // The list is empty, so no automatic migrations are produced whatever specs are passed in.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun getMessageDao(): AiReceivedMessageDao = _messageDao.value
}
