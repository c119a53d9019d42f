package com.jetbrains.codeWithMe.model

// A user of the session as the protocol describes it; colorIndex picks the user's colour
data class RdUserModel(val name: String, val colorIndex: Int)
