package com.jetbrains.rd.ide.model

// A path shape sent by the remote side: a winding rule and its elements, in java.awt.geom.PathIterator terms
class LxPathShape(val windingMode: Int, val elements: List<LxPathElement>)

class LxPathElement(val segmentType: Int, val segment: DoubleArray)
