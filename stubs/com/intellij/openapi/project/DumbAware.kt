// Plain stand-in of the IDE host platform's marker for actions that run while indexing.
package com.intellij.openapi.project

interface DumbAware
