package com.velvovik.internal

object ErrorFormatter {

    fun format(e: Throwable, builder: StringBuilder): String =
        builder.append(e.javaClass.name).append(": ").append(e.message).toString()
}
