package com.jetbrains.rd.ide.model

// The class whose bootstrap method the linked call sites look up. The method's name is hidden (""),
// so no method stands here in its place.
class BootstrapHost
