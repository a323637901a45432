package app.buttons2

/**
 * An Aina PTT headset button; the message analytics report such a source as "aina".
 */
interface AinaHeadset
