// Plain stand-in of the IDE host platform's project: the host creates it and hands it in.
package com.intellij.openapi.project

class Project
