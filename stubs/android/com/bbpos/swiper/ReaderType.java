package com.bbpos.swiper;

/**
 * Stand-in for the swiper maker's ReaderType (com.bbpos.swiper SDK, not available): the audio
 * profiles SwiperSettings chooses between.
 */
enum ReaderType {
    NORMAL,
    MOTOROLA,
    NexusOneWithOldSwiper,
    DiffNew2K,
    DiffNew4K
}
