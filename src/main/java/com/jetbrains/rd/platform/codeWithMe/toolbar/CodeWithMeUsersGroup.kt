package com.jetbrains.rd.platform.codeWithMe.toolbar

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel

object CodeWithMeUsersGroup {
  // The user's name as the toolbar shows it; the short name is the first word of it
  fun getName(user: RdUserModel, @Suppress("UNUSED_PARAMETER") project: Project? = null, shortName: Boolean): String =
    if (shortName) user.name.trim().substringBefore(' ') else user.name
}
