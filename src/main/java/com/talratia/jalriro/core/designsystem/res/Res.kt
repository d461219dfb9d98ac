/*
 * The resource root of the design system: the drawable and font holders that the generated
 * accessors (Res.drawable.app_logo, Res.font.jakarta_400 ... jakarta_800) extend. Their files are
 * read from the classpath under composeResources/com.talratia.jalriro.core.designsystem.res/.
 */
package com.talratia.jalriro.core.designsystem.res

object Res {
    object drawable

    object font
}
