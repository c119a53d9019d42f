/*
 * Renders a user model as a circle badge: update pushes the model's colors and name into the
 * inherited Circle, and a mouse listener on view sends left and right clicks to the supplied
 * callbacks and toggles hover with a tooltip. Each handler first calls a linked site that takes
 * two longs, and returns early when that site gives back a non-null IntArray. Each step is wrapped
 * so that a RuntimeException goes to another linked site, which returns the exception to throw.
 * Sites are resolved lazily through a static bootstrap handle on BootstrapHost and cached, success
 * or failure, in one shared atomic array with one cell per site.
 */
package com.jetbrains.rd.platform.codeWithMe.control

import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.ColorUtil
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.ide.model.BootstrapHost
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.toolbar.CodeWithMeUsersGroup
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import javax.swing.SwingUtilities

// Caches call sites and bootstrap handles resolved through BootstrapHost, one cell per site.
private class CallSiteLinkage private constructor(private val value: Any?, private val error: LinkageError?) {
  /**
   * Rethrows the stored LinkageError on every call, so a site that failed to link fails the same
   * way each time instead of being resolved again.
   */
  fun get(): Any? {
    error?.let { throw it }
    return value
  }

  companion object {
    /**
     * Holds 19 cells, and every index from 0 to 18 is used. Cells 1 and 13 hold the two bootstrap
     * handles and the rest hold CallSites. The top-level sites use cells 0 to 11 and the companion
     * sites use 12 to 18. A cell's number is not the number in the site's name: linkSite1 uses
     * cell 2 and linkSite12 uses cell 14.
     */
    val cells: AtomicReferenceArray<CallSiteLinkage?> = AtomicReferenceArray(19)

    /**
     * compareAndSet only writes into an empty cell, so if two threads resolve the same site at
     * once, both may build a result but only the first is stored. Reading the cell back makes
     * every caller use that stored result.
     */
    fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
      cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
      return cells.get(cell)!!
    }

    /**
     * Calls the bootstrap with the lookup, name and expected MethodType, and accepts the result
     * only if it is a CallSite whose target type equals arguments[2]. A wrong type or a
     * non-CallSite result raises an exception that the Throwable branch wraps in
     * BootstrapMethodError. That error is a LinkageError, so callers cache it in the site's cell.
     */
    fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
      val made = bootstrap.invokeWithArguments(*arguments)
      if (made is CallSite) {
        if (made.target.type() == arguments[2]) {
          made
        } else {
          throw WrongMethodTypeException()
        }
      } else {
        throw ClassCastException()
      }
    } catch (error: Error) {
      throw error
    } catch (thrown: Throwable) {
      throw BootstrapMethodError(thrown)
    }

    fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
      if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup::class.java) {
        MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
      } else {
        throw BootstrapMethodError()
      }
    } catch (error: Error) {
      throw error
    } catch (thrown: Throwable) {
      throw BootstrapMethodError(thrown)
    }

    /**
     * Turns a reflective lookup failure into the LinkageError that matches its kind. If the cause
     * is already a LinkageError, that cause is returned as is. For example, a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message, and
     * its cause is the original exception.
     */
    fun failure(thrown: ReflectiveOperationException): LinkageError {
      if (thrown.cause is LinkageError) return thrown.cause as LinkageError
      val error: LinkageError = when (thrown) {
        is IllegalAccessException -> IllegalAccessError(thrown.message)
        is NoSuchMethodException -> NoSuchMethodError(thrown.message)
        is NoSuchFieldException -> NoSuchFieldError(thrown.message)
        else -> IncompatibleClassChangeError(thrown.message)
      }
      error.initCause(thrown.cause ?: thrown)
      return error
    }

    /**
     * The cast to the erased T always succeeds, so the original throwable reaches the caller
     * unchanged and unwrapped. The RuntimeException return type only lets call sites write throw
     * pass(...); the function never returns normally.
     */
    fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
      @Suppress("UNCHECKED_CAST")
      throw thrown as T
    }
  }
}

/**
 * This getter runs on each access, but after the first access it only reads cell 1. A
 * ReflectiveOperationException from findStatic is converted by failure and stored, so later
 * accesses rethrow that same LinkageError.
 */
private val listenerBootstrap: MethodHandle get() = run {
  val linked = CallSiteLinkage.cells.get(1) ?: try {
    CallSiteLinkage.keep(
      1,
      MethodHandles.lookup().findStatic(
        BootstrapHost::class.java, 
        "", 
        bootstrapType()
      ),
      null
    )
  } catch (error: ReflectiveOperationException) {
    CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
  } catch (error: LinkageError) {
    CallSiteLinkage.keep(1, null, error)
  }
  linked.get() as MethodHandle
}

/**
 * On first use it links cell 2 with exceptionSiteType. A LinkageError raised while linking,
 * including one rethrown by listenerBootstrap, is stored in cell 2 and then thrown by get. Linking
 * has already checked that the target type matches the three arguments passed here. Anything the
 * target throws goes out unchanged through pass.
 */
private fun linkSite1(p0: Any?, p1: Long, p2: Long): RuntimeException {
  val linked = CallSiteLinkage.cells.get(2) ?: try {
    CallSiteLinkage.keep(
      2,
      CallSiteLinkage.site(
        listenerBootstrap, 
        MethodHandles.lookup(), 
        "", 
        exceptionSiteType()
      ),
      null
    )
  } catch (error: LinkageError) {
    CallSiteLinkage.keep(2, null, error)
  }
  return try {
    (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<Throwable>(thrown)
  }
}

/**
 * The shape is (Object, long, long) returning RuntimeException. The primitive long parameters
 * match the Long arguments the exception sites pass, so the invokeExact check agrees with this
 * type.
 */
private fun exceptionSiteType(): MethodType {
  val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
  return MethodType.methodType(RuntimeException::class.java, parameters)
}

/**
 * Links cell 0 with flowSiteType and returns the target's IntArray as is, possibly null. The
 * handlers treat a non-null result as the signal to return early.
 */
private fun linkSite0(p0: Long, p1: Long): IntArray? {
  val linked = CallSiteLinkage.cells.get(0) ?: try {
    CallSiteLinkage.keep(
      0,
      CallSiteLinkage.site(
        listenerBootstrap, 
        MethodHandles.lookup(), 
        "", 
        flowSiteType()
      ),
      null
    )
  } catch (error: LinkageError) {
    CallSiteLinkage.keep(0, null, error)
  }
  return try {
    (linked.get() as CallSite).target.invokeExact(p0, p1) as IntArray?
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<Throwable>(thrown)
  }
}

/**
 * This is the (Lookup, String, MethodType) to CallSite shape. findStatic looks for a static method
 * with exactly this type, and site passes its arguments in this order.
 */
private fun bootstrapType(): MethodType {
  val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
  return MethodType.methodType(CallSite::class.java, parameters)
}

/**
 * Follows the same linking and caching steps as linkSite1, but stores its site in cell 9.
 */
private fun linkSite8(p0: Any?, p1: Long, p2: Long): RuntimeException {
  val linked = CallSiteLinkage.cells.get(9) ?: try {
    CallSiteLinkage.keep(
      9,
      CallSiteLinkage.site(
        listenerBootstrap, 
        MethodHandles.lookup(), 
        "", 
        exceptionSiteType()
      ),
      null
    )
  } catch (error: LinkageError) {
    CallSiteLinkage.keep(9, null, error)
  }
  return try {
    (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<Throwable>(thrown)
  }
}

/**
 * Follows the same linking and caching steps as linkSite1, but stores its site in cell 4.
 */
private fun linkSite3(p0: Any?, p1: Long, p2: Long): RuntimeException {
  val linked = CallSiteLinkage.cells.get(4) ?: try {
    CallSiteLinkage.keep(
      4,
      CallSiteLinkage.site(
        listenerBootstrap, 
        MethodHandles.lookup(), 
        "", 
        exceptionSiteType()
      ),
      null
    )
  } catch (error: LinkageError) {
    CallSiteLinkage.keep(4, null, error)
  }
  return try {
    (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<Throwable>(thrown)
  }
}

/**
 * The shape is (long, long) returning IntArray. It is shared by every site whose result decides
 * whether a handler goes on.
 */
private fun flowSiteType(): MethodType {
  val parameters = arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
  return MethodType.methodType(IntArray::class.java, parameters)
}

/**
 * Follows the same steps as linkSite0, but uses cell 8.
 */
private fun linkSite7(p0: Long, p1: Long): IntArray? {
  val linked = CallSiteLinkage.cells.get(8) ?: try {
    CallSiteLinkage.keep(
      8,
      CallSiteLinkage.site(
        listenerBootstrap, 
        MethodHandles.lookup(), 
        "", 
        flowSiteType()
      ),
      null
    )
  } catch (error: LinkageError) {
    CallSiteLinkage.keep(8, null, error)
  }
  return try {
    (linked.get() as CallSite).target.invokeExact(p0, p1) as IntArray?
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<Throwable>(thrown)
  }
}

/**
 * Follows the same steps as linkSite1, but uses cell 7.
 */
private fun linkSite6(p0: Any?, p1: Long, p2: Long): RuntimeException {
  val linked = CallSiteLinkage.cells.get(7) ?: try {
    CallSiteLinkage.keep(
      7,
      CallSiteLinkage.site(
        listenerBootstrap, 
        MethodHandles.lookup(), 
        "", 
        exceptionSiteType()
      ),
      null
    )
  } catch (error: LinkageError) {
    CallSiteLinkage.keep(7, null, error)
  }
  return try {
    (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<Throwable>(thrown)
  }
}

private fun passThrough(exception: RuntimeException): RuntimeException = exception

/**
 * Follows the same steps as linkSite1, but uses cell 6.
 */
private fun linkSite5(p0: Any?, p1: Long, p2: Long): RuntimeException {
  val linked = CallSiteLinkage.cells.get(6) ?: try {
    CallSiteLinkage.keep(
      6,
      CallSiteLinkage.site(
        listenerBootstrap, 
        MethodHandles.lookup(), 
        "", 
        exceptionSiteType()
      ),
      null
    )
  } catch (error: LinkageError) {
    CallSiteLinkage.keep(6, null, error)
  }
  return try {
    (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<Throwable>(thrown)
  }
}

/**
 * Follows the same steps as linkSite1, but uses cell 3.
 */
private fun linkSite2(p0: Any?, p1: Long, p2: Long): RuntimeException {
  val linked = CallSiteLinkage.cells.get(3) ?: try {
    CallSiteLinkage.keep(
      3,
      CallSiteLinkage.site(
        listenerBootstrap, 
        MethodHandles.lookup(), 
        "", 
        exceptionSiteType()
      ),
      null
    )
  } catch (error: LinkageError) {
    CallSiteLinkage.keep(3, null, error)
  }
  return try {
    (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<Throwable>(thrown)
  }
}

/**
 * Follows the same steps as linkSite0, but uses cell 10.
 */
private fun linkSite9(p0: Long, p1: Long): IntArray? {
  val linked = CallSiteLinkage.cells.get(10) ?: try {
    CallSiteLinkage.keep(
      10,
      CallSiteLinkage.site(
        listenerBootstrap, 
        MethodHandles.lookup(), 
        "", 
        flowSiteType()
      ),
      null
    )
  } catch (error: LinkageError) {
    CallSiteLinkage.keep(10, null, error)
  }
  return try {
    (linked.get() as CallSite).target.invokeExact(p0, p1) as IntArray?
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<Throwable>(thrown)
  }
}

/**
 * Follows the same steps as linkSite1, but uses cell 5.
 */
private fun linkSite4(p0: Any?, p1: Long, p2: Long): RuntimeException {
  val linked = CallSiteLinkage.cells.get(5) ?: try {
    CallSiteLinkage.keep(
      5,
      CallSiteLinkage.site(
        listenerBootstrap, 
        MethodHandles.lookup(), 
        "", 
        exceptionSiteType()
      ),
      null
    )
  } catch (error: LinkageError) {
    CallSiteLinkage.keep(5, null, error)
  }
  return try {
    (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<Throwable>(thrown)
  }
}

/**
 * Follows the same steps as linkSite1, but uses cell 11.
 */
private fun linkSite10(p0: Any?, p1: Long, p2: Long): RuntimeException {
  val linked = CallSiteLinkage.cells.get(11) ?: try {
    CallSiteLinkage.keep(
      11,
      CallSiteLinkage.site(
        listenerBootstrap, 
        MethodHandles.lookup(), 
        "", 
        exceptionSiteType()
      ),
      null
    )
  } catch (error: LinkageError) {
    CallSiteLinkage.keep(11, null, error)
  }
  return try {
    (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
  } catch (thrown: Throwable) {
    throw CallSiteLinkage.pass<Throwable>(thrown)
  }
}

/**
 * data is the only per-instance state. The handlers read it when each event arrives, not when the
 * listener is made, so a later update call changes what clicks and tooltips use.
 */
class RdUserCircle(
  val onLeftClick: (RdUserModel) -> Unit,
  val onRightClick: (RdUserModel) -> Unit,
  val getTooltip: (RdUserModel) -> String,
  private var data: RdUserModel? = null
) : Circle() {
  init {
    // The initial model is only applied when the linked check returns nothing.
    val flow = linkSite11(-2714833343442687615L, 81735218616680L)
    if (flow == null) {
      this.data?.let { update(it) }
    }
    // The listener is attached even when the initial model is not applied. Until data is set,
    // every handler returns early.
    view.addMouseListener(object : MouseAdapter() {
      // Steps run in order: the linked check, the null-data check, the left button, then the right
      // button. A left click calls onLeftClick and returns, so the right-button test only runs for
      // other buttons. Clicks with neither button do nothing.
      override fun mouseClicked(e: MouseEvent) {
        // This same key goes to the check site and to every exception site in this handler.
        val key = 62791886922145L
        val flow = linkSite0(7105424813132403016L, key)
        val model = try {
          // This return leaves mouseClicked itself, not just the try expression, so no callback
          // runs.
          if (flow != null) return
          this@RdUserCircle.data ?: return
        } catch (exception: RuntimeException) {
          throw linkSite1(exception, 7069468103156014481L, key)
        }
        val rightMouseButton = try {
          // The tries are nested, so an exception moves outward through them. For example, if
          // isLeftMouseButton throws, the exception goes to linkSite2, whatever that returns goes
          // to linkSite3, then to linkSite4, then to linkSite5. An exception from onLeftClick goes
          // through linkSite3, linkSite4 and linkSite5 in turn.
          try {
            try {
              val leftMouseButton = try {
                SwingUtilities.isLeftMouseButton(e)
              } catch (exception: RuntimeException) {
                throw linkSite2(exception, 7069468103156014481L, key)
              }
              if (leftMouseButton) {
                onLeftClick(model)
                return
              }
            } catch (exception: RuntimeException) {
              throw linkSite3(exception, 7069468103156014481L, key)
            }
          } catch (exception: RuntimeException) {
            throw linkSite4(exception, 7069468103156014481L, key)
          }
          // This line is reached only when the button was not the left one, and its result is what
          // rightMouseButton holds.
          SwingUtilities.isRightMouseButton(e)
        } catch (exception: RuntimeException) {
          throw linkSite5(exception, 7069468103156014481L, key)
        }
        try {
          if (rightMouseButton) {
            onRightClick(model)
          }
        } catch (exception: RuntimeException) {
          throw linkSite6(exception, 7069468103156014481L, key)
        }
      }

      // Hover is set, and the tooltip refreshed, only when the check gives null and a model is
      // present.
      override fun mouseEntered(e: MouseEvent) {
        val key = 77352078041698L
        val flow = linkSite7(7014626326686454411L, key)
        try {
          if (flow != null) return
          if (this@RdUserCircle.data == null) return
        } catch (exception: RuntimeException) {
          throw linkSite8(exception, 7050583724411231826L, key)
        }
        isHovered = true
        // The tooltip text is rebuilt on each entry, so it reflects the current model and
        // getTooltip output.
        showToolTip()
      }

      // This clears the hover flag under the same two conditions as entry. It leaves
      // view.toolTipText as it was.
      override fun mouseExited(e: MouseEvent) {
        val key = 65117940648717L
        val flow = linkSite9(-8631280514530722844L, key)
        try {
          if (flow != null) return
          if (this@RdUserCircle.data == null) return
        } catch (exception: RuntimeException) {
          throw linkSite10(exception, -8595179356212136131L, key)
        }
        isHovered = false
      }
    })
  }

  /**
   * The model is stored before the visuals are pushed, so the handlers see the new model even if a
   * later Circle call throws.
   */
  fun update(userModel: RdUserModel) {
    data = userModel

    updateCircleColor(userModel.getBackgroundColor())
    updateName(userModel.name, userModel.getForegroundColor())
  }

  /**
   * This sets view.toolTipText, or returns without touching it when another popup is active or no
   * model is set.
   */
  private fun showToolTip() {
    val key = 96108045531014L
    val flow = linkSite12(-811522819225270417L, key)
    val model = try {
      // The popup check comes before the data check, so an active popup stops the update even when
      // a model is present.
      if (JBPopupFactory.getInstance().isPopupActive) return
      data ?: return
    } catch (exception: RuntimeException) {
      throw linkSite13(exception, -847551311341003891L, key)
    }
    // getTooltip is called once per show, and the same text feeds both the emptiness test and the
    // message.
    val tooltip = getTooltip(model)
    view.toolTipText = run {
      val tooltipMissing = try {
        flow == null && tooltip == null
      } catch (exception: RuntimeException) {
        throw linkSite14(exception, -847551311341003891L, key)
      }
      // With a linked check result the length test is inverted.
      val tooltipEmpty = tooltipMissing || try {
        val length = tooltip.length
        // Example with a null check result: an empty tooltip gives length 0, so it counts as empty
        // and only the short name is shown. A non-empty tooltip gives the formatted message
        // instead.
        if (flow != null) length != 0 else length == 0
      } catch (exception: RuntimeException) {
        throw linkSite15(exception, -847551311341003891L, key)
      }
      if (tooltipEmpty) {
        // In the empty case the tooltip is just the user's short name, with no formatting.
        try {
          CodeWithMeUsersGroup.getName(model, shortName = true)
        } catch (exception: RuntimeException) {
          throw linkSite16(exception, -847551311341003891L, key)
        }
      } else {
        // The bundle key comes from decodeString. The fixed sums and the key truncated to Int
        // select and unlock its entry. The message is then given the short name, the tooltip
        // foreground color as hex, and the tooltip text.
        CodeWithMePlatformBundle.message(
          decodeString(437642730 + 25325, 437642730 + 16343, key.toInt()),
          CodeWithMeUsersGroup.getName(model, shortName = true),
          ColorUtil.toHex(CWMDrawingData.toolTipForeground),
          tooltip
        )
      }
    }
  }

  companion object {
    /**
     * It is called from the class init, so building the first circle links cell 13 and then cell
     * 12.
     */
    private fun linkSite11(p0: Long, p1: Long): IntArray? {
      val linked = CallSiteLinkage.cells.get(12) ?: try {
        CallSiteLinkage.keep(
          12,
          CallSiteLinkage.site(
            circleBootstrap, 
            MethodHandles.lookup(), 
            "", 
            flowSiteType()
          ),
          null
        )
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(12, null, error)
      }
      return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1) as IntArray?
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    /**
     * It resolves the same kind of handle as listenerBootstrap but caches it in cell 13. A failure
     * there does not affect cell 1, and a failure in cell 1 does not affect this one.
     */
    private val circleBootstrap: MethodHandle get() = run {
      val linked = CallSiteLinkage.cells.get(13) ?: try {
        CallSiteLinkage.keep(
          13,
          MethodHandles.lookup().findStatic(
            BootstrapHost::class.java, 
            "", 
            bootstrapType()
          ),
          null
        )
      } catch (error: ReflectiveOperationException) {
        CallSiteLinkage.keep(13, null, CallSiteLinkage.failure(error))
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(13, null, error)
      }
      linked.get() as MethodHandle
    }

    /**
     * Follows the same steps as linkSite11, but uses cell 14.
     */
    private fun linkSite12(p0: Long, p1: Long): IntArray? {
      val linked = CallSiteLinkage.cells.get(14) ?: try {
        CallSiteLinkage.keep(
          14,
          CallSiteLinkage.site(
            circleBootstrap, 
            MethodHandles.lookup(), 
            "", 
            flowSiteType()
          ),
          null
        )
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(14, null, error)
      }
      return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1) as IntArray?
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    /**
     * Follows the exception-site steps through circleBootstrap, using cell 15.
     */
    private fun linkSite13(p0: Any?, p1: Long, p2: Long): RuntimeException {
      val linked = CallSiteLinkage.cells.get(15) ?: try {
        CallSiteLinkage.keep(
          15,
          CallSiteLinkage.site(
            circleBootstrap, 
            MethodHandles.lookup(), 
            "", 
            exceptionSiteType()
          ),
          null
        )
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(15, null, error)
      }
      return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    /**
     * Follows the exception-site steps through circleBootstrap, using cell 16.
     */
    private fun linkSite14(p0: Any?, p1: Long, p2: Long): RuntimeException {
      val linked = CallSiteLinkage.cells.get(16) ?: try {
        CallSiteLinkage.keep(
          16,
          CallSiteLinkage.site(
            circleBootstrap, 
            MethodHandles.lookup(), 
            "", 
            exceptionSiteType()
          ),
          null
        )
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(16, null, error)
      }
      return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    /**
     * Follows the exception-site steps through circleBootstrap, using cell 17.
     */
    private fun linkSite15(p0: Any?, p1: Long, p2: Long): RuntimeException {
      val linked = CallSiteLinkage.cells.get(17) ?: try {
        CallSiteLinkage.keep(
          17,
          CallSiteLinkage.site(
            circleBootstrap, 
            MethodHandles.lookup(), 
            "", 
            exceptionSiteType()
          ),
          null
        )
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(17, null, error)
      }
      return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    /**
     * Follows the exception-site steps through circleBootstrap, using cell 18.
     */
    private fun linkSite16(p0: Any?, p1: Long, p2: Long): RuntimeException {
      val linked = CallSiteLinkage.cells.get(18) ?: try {
        CallSiteLinkage.keep(
          18,
          CallSiteLinkage.site(
            circleBootstrap, 
            MethodHandles.lookup(), 
            "", 
            exceptionSiteType()
          ),
          null
        )
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(18, null, error)
      }
      return try {
        (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    private fun returnException(exception: RuntimeException): RuntimeException = exception

    /**
     * Encoded strings.
     */
    private val encodedStrings: Array<String?>

    /**
     * Decoded strings.
     */
    private val decodedStrings: Array<String?>

    /**
     * Returns string by id.
     */
    private fun decodeString(slot: Int, mix: Int, seed: Int): String {
      // The index is the low 16 bits of the three values combined with xor. Each index is decoded
      // once and its result is cached in decodedStrings, so later calls skip the work.
      val index = (slot xor seed xor 0xffffbf57.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The first char's low byte picks a fixed offset from this table. That first char is still
        // decoded in the loop along with the rest.
        val offset = when (chars[0].code and 0xff) {
          0 -> 179
          1 -> 154
          2 -> 71
          3 -> 253
          4 -> 121
          5 -> 42
          6 -> 255
          7 -> 81
          8 -> 67
          9 -> 74
          10 -> 111
          11 -> 167
          12 -> 250
          13 -> 146
          14 -> 251
          15 -> 219
          16 -> 80
          17 -> 155
          18 -> 199
          19 -> 206
          20 -> 1
          21 -> 117
          22 -> 243
          23 -> 124
          24 -> 4
          25 -> 107
          26 -> 24
          27 -> 238
          28 -> 6
          29 -> 245
          30 -> 192
          31 -> 237
          32 -> 249
          33 -> 122
          34 -> 198
          35 -> 48
          36 -> 139
          37 -> 183
          38 -> 22
          39 -> 172
          40 -> 73
          41 -> 30
          42 -> 169
          43 -> 164
          44 -> 216
          45 -> 128
          46 -> 220
          47 -> 210
          48 -> 242
          49 -> 175
          50 -> 2
          51 -> 181
          52 -> 0
          53 -> 54
          54 -> 191
          55 -> 86
          56 -> 233
          57 -> 103
          58 -> 49
          59 -> 193
          60 -> 168
          61 -> 16
          62 -> 39
          63 -> 18
          64 -> 26
          65 -> 211
          66 -> 120
          67 -> 56
          68 -> 234
          69 -> 162
          70 -> 132
          71 -> 102
          72 -> 99
          73 -> 105
          74 -> 43
          75 -> 248
          76 -> 115
          77 -> 12
          78 -> 227
          79 -> 177
          80 -> 232
          81 -> 93
          82 -> 14
          83 -> 197
          84 -> 171
          85 -> 13
          86 -> 170
          87 -> 136
          88 -> 110
          89 -> 239
          90 -> 215
          91 -> 51
          92 -> 108
          93 -> 47
          94 -> 207
          95 -> 61
          96 -> 201
          97 -> 96
          98 -> 97
          99 -> 36
          100 -> 224
          101 -> 65
          102 -> 225
          103 -> 29
          104 -> 174
          105 -> 50
          106 -> 32
          107 -> 204
          108 -> 83
          109 -> 138
          110 -> 203
          111 -> 28
          112 -> 140
          113 -> 221
          114 -> 145
          115 -> 188
          116 -> 240
          117 -> 91
          118 -> 63
          119 -> 35
          120 -> 131
          121 -> 101
          122 -> 129
          123 -> 90
          124 -> 31
          125 -> 82
          126 -> 125
          127 -> 202
          128 -> 34
          129 -> 109
          130 -> 15
          131 -> 182
          132 -> 113
          133 -> 185
          134 -> 130
          135 -> 149
          136 -> 21
          137 -> 27
          138 -> 68
          139 -> 230
          140 -> 123
          141 -> 134
          142 -> 133
          143 -> 252
          144 -> 195
          145 -> 143
          146 -> 44
          147 -> 119
          148 -> 25
          149 -> 160
          150 -> 187
          151 -> 78
          152 -> 173
          153 -> 189
          154 -> 205
          155 -> 153
          156 -> 118
          157 -> 95
          158 -> 41
          159 -> 79
          160 -> 76
          161 -> 236
          162 -> 208
          163 -> 37
          164 -> 17
          165 -> 212
          166 -> 33
          167 -> 214
          168 -> 166
          169 -> 70
          170 -> 218
          171 -> 151
          172 -> 85
          173 -> 241
          174 -> 196
          175 -> 235
          176 -> 157
          177 -> 60
          178 -> 98
          179 -> 244
          180 -> 64
          181 -> 53
          182 -> 147
          183 -> 84
          184 -> 19
          185 -> 92
          186 -> 52
          187 -> 190
          188 -> 152
          189 -> 178
          190 -> 148
          191 -> 163
          192 -> 141
          193 -> 116
          194 -> 40
          195 -> 142
          196 -> 159
          197 -> 58
          198 -> 62
          199 -> 228
          200 -> 114
          201 -> 137
          202 -> 222
          203 -> 45
          204 -> 38
          205 -> 66
          206 -> 135
          207 -> 194
          208 -> 254
          209 -> 69
          210 -> 3
          211 -> 246
          212 -> 156
          213 -> 55
          214 -> 23
          215 -> 209
          216 -> 165
          217 -> 161
          218 -> 223
          219 -> 127
          220 -> 77
          221 -> 126
          222 -> 100
          223 -> 184
          224 -> 72
          225 -> 7
          226 -> 59
          227 -> 57
          228 -> 226
          229 -> 229
          230 -> 8
          231 -> 75
          232 -> 88
          233 -> 158
          234 -> 106
          235 -> 20
          236 -> 144
          237 -> 112
          238 -> 5
          239 -> 200
          240 -> 94
          241 -> 217
          242 -> 11
          243 -> 9
          244 -> 213
          245 -> 10
          246 -> 176
          247 -> 247
          248 -> 231
          249 -> 89
          250 -> 104
          251 -> 186
          252 -> 180
          253 -> 46
          254 -> 150
          else -> 87
        }
        // Both starting keys come from mix xor seed. The even key uses the low byte and the odd
        // key uses the second byte. Each has the offset subtracted and wraps into 0 to 255: with a
        // low byte of 10 and an offset of 30, the result is -20, so the key becomes 236.
        val keySource = mix xor seed
        val evenStart = (keySource and 0xff) - offset
        var evenKey: Int = if (evenStart >= 0) evenStart else evenStart + 256
        val oddStart = ((keySource and 0xffff).ushr(8)) - offset
        var oddKey: Int = if (oddStart >= 0) oddStart else oddStart + 256
        // Even and odd positions use separate rolling keys fed by the decoded chars.
        for (position in chars.indices) {
          chars[position] = (chars[position].code xor (if ((position % 2) == 0) evenKey else oddKey)).toChar()
          if ((position % 2) == 0) {
            // Rotates the 8-bit key right by three, then mixes in the char just written. For
            // example, a key of 1 rotates to 32 before the xor.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          } else {
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // The string is interned, so callers that get the same text share one instance.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    // Splits the length-prefixed packed data into the encoded string table.
    init {
      // Builds eight table slots. The loop fills them one chunk at a time, and count is the next
      // free slot.
      val strings = arrayOfNulls<String>(8)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 11
      var position = -1
      var seed = 38
      var lastBatch = false
      while (true) {
        // This step skips the length char that followed the previous chunk. For example, an
        // 11-char chunk fills positions 0 to 10, its length char sits at 11, and the next chunk
        // starts at 12.
        position++
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        for (charIndex in chars.indices) {
          // The mask repeats every seven chars and starts again with each chunk. Each mask is
          // combined with the batch seed before the xor.
          val mask = when (charIndex % 7) {
            0 -> 115
            1 -> 105
            2 -> 99
            3 -> 100
            4 -> 87
            5 -> 21
            else -> 15
          }
          chars[charIndex] = (chars[charIndex].code xor (seed xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        // While data remains, the char right after the chunk gives the next chunk's length. When
        // the first batch runs out, the loop starts a second batch once, with its own data, a
        // first chunk of 22 and seed 42. It stops after that batch.
        if (position < packedLength) {
          chunkLength = packed[position].code
        } else if (!lastBatch) {
          packed = ""
          packedLength = packed.length
          chunkLength = 22
          position = -1
          seed = 42
          lastBatch = true
        } else {
          break
        }
      }
      encodedStrings = strings
      // This cache has the same size as encodedStrings and starts empty. decodeString fills each
      // slot when it is first asked for it.
      decodedStrings = arrayOfNulls(8)
    }
  }
}
