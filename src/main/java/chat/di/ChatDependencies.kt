/*
 * Gives dependents access to the chat component.
 */
package chat.di

interface ChatDependencies {
    fun getChatComponent(): ChatComponent
}
