/*
 * Keeps one UserManager per Project in a private static map. Each is created on first request and
 * never removed, and each holds a copy-on-write user list, so iterating works on a snapshot while
 * other threads add users.
 */
package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

// The users of a project's session
class UserManager {
  val users: MutableList<RdUserModel> = CopyOnWriteArrayList()

  companion object {
    private val instances = ConcurrentHashMap<Project, UserManager>()

    fun getInstance(project: Project): UserManager = instances.computeIfAbsent(project) { UserManager() }
  }
}
