package com.talratia.jalriro.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
@Generated(value = ["androidx.room.RoomProcessor"])
public class SubscriptionDao_Impl(
  __db: RoomDatabase,
) : SubscriptionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSubscriptionEntity: EntityInsertAdapter<SubscriptionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSubscriptionEntity = object : EntityInsertAdapter<SubscriptionEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `subscriptions` (`url`,`name`,`avatar`,`subscribedAt`,`lastVideo`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SubscriptionEntity) {
        statement.bindText(1, entity.url)
        statement.bindText(2, entity.name)
        val _tmpAvatar: String? = entity.avatar
        if (_tmpAvatar == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpAvatar)
        }
        statement.bindLong(4, entity.subscribedAt)
        val _tmpLastVideo: String? = entity.lastVideo
        if (_tmpLastVideo == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpLastVideo)
        }
      }
    }
  }

  public override suspend fun upsert(s: SubscriptionEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfSubscriptionEntity.insert(_connection, s)
  }

  public override fun observe(): Flow<List<SubscriptionEntity>> {
    val _sql: String = "SELECT * FROM subscriptions ORDER BY name COLLATE NOCASE"
    return createFlow(__db, false, arrayOf("subscriptions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfSubscribedAt: Int = getColumnIndexOrThrow(_stmt, "subscribedAt")
        val _columnIndexOfLastVideo: Int = getColumnIndexOrThrow(_stmt, "lastVideo")
        val _result: MutableList<SubscriptionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SubscriptionEntity
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpSubscribedAt: Long
          _tmpSubscribedAt = _stmt.getLong(_columnIndexOfSubscribedAt)
          val _tmpLastVideo: String?
          if (_stmt.isNull(_columnIndexOfLastVideo)) {
            _tmpLastVideo = null
          } else {
            _tmpLastVideo = _stmt.getText(_columnIndexOfLastVideo)
          }
          _item =
              SubscriptionEntity(_tmpUrl,_tmpName,_tmpAvatar,_tmpSubscribedAt,_tmpLastVideo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<SubscriptionEntity> {
    val _sql: String = "SELECT * FROM subscriptions"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfSubscribedAt: Int = getColumnIndexOrThrow(_stmt, "subscribedAt")
        val _columnIndexOfLastVideo: Int = getColumnIndexOrThrow(_stmt, "lastVideo")
        val _result: MutableList<SubscriptionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SubscriptionEntity
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpSubscribedAt: Long
          _tmpSubscribedAt = _stmt.getLong(_columnIndexOfSubscribedAt)
          val _tmpLastVideo: String?
          if (_stmt.isNull(_columnIndexOfLastVideo)) {
            _tmpLastVideo = null
          } else {
            _tmpLastVideo = _stmt.getText(_columnIndexOfLastVideo)
          }
          _item =
              SubscriptionEntity(_tmpUrl,_tmpName,_tmpAvatar,_tmpSubscribedAt,_tmpLastVideo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeIs(url: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM subscriptions WHERE url = ?"
    return createFlow(__db, false, arrayOf("subscriptions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, url)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(url: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM subscriptions WHERE url = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, url)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun setLastVideo(url: String, video: String?): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE subscriptions SET lastVideo = ? WHERE url = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      if (video == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, video)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, url)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
