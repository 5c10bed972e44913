/*
 * Wraps the helper's internal close call so closing the database is a single invokable object.
 */
package app.beacon

import expo.modules.meetounatives.BeaconDatabaseHelper

/**
 * 数据库操作相关类
 * 每个类负责一种具体的数据库操作
 */

/**
 * 关闭数据库操作类
 */
class CloseDatabaseAction(
    private val dbHelper: BeaconDatabaseHelper
) {
    operator fun invoke() {
        dbHelper.closeDatabaseInternal()
    }
}
