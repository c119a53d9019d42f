// Plain stand-in of the IDE host platform's progress indicator.
package com.intellij.openapi.progress

class ProgressIndicator
