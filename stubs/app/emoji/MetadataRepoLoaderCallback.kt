// Stand-in for EmojiCompat's metadata-loader callback: onLoaded gets the loaded font and metadata,
// onFailed the failure.
package emoji

interface MetadataRepoLoaderCallback {
    fun onLoaded(data: MetadataRepo)
    fun onFailed(error: Throwable)
}
