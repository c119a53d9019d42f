// Plain stand-in of the IDE host platform's application lifetime: it lives as long as the process.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.application.Application
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

private val applicationLifetime = LifetimeDefinition()

val Application.lifetime: Lifetime get() = applicationLifetime
