package ru.quanoro.installer.ui

/** Пустое действие, ничего не делает. */
internal object EmptyAction : () -> Unit {
    /**
     * Being an object, every use shares this one instance, which has no side effects.
     */
    override fun invoke() = Unit
}
