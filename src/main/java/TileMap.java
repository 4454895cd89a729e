/*
 * Loads a tile map and its object placements from resource files and draws the visible tiles
 * through a wrapping off-screen cache. It then draws map objects, actors, characters and a
 * companion in order of their base y, and runs one of several particle effects on top. loadMap
 * fills the tileset id, object list and tile data that loadTiles and prepareObjectSprites read, so
 * it must run first. Each draw either refills the whole cache or adds the newly exposed column and
 * row, blits the cache in up to four pieces, draws sprites, and then steps the shake and flash
 * counters and the particles. Map size, camera position and tile attributes are static, so the
 * collision and camera helpers work without an instance.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ==========================================================================
// TileMap.java -- 타일맵 렌더링 + 오브젝트 배치
// ==========================================================================
//
// 【타일맵 데이터 구조 (map*.dat, ter*.dat)】
//   ter*.dat: {tilesetId(byte), mapWidth(byte), mapHeight(byte), tileData(byte[]), tileAttrs(byte[])}
//   map*.dat: {terId(byte), (건너뜀)(byte), objectCount(byte), objectData(byte[*3])}
//   md.dat:   {objectTypeCount(byte), objectTypeSizes(byte[])}
//
//   타일 바이트 구조: [transform(2비트, 상위) | tileIndex(6비트, 하위)], 255 = 빈 타일
//     → 렌더링 시 (tile & 0xFF) >> 6 & 3 으로 transform, tile & 0x3F 로 인덱스
//   타일 속성: 4비트씩 nibble로 패킹 (0이 아니면 막힘)
//     → 짝수 인덱스는 하위 4비트, 홀수 인덱스는 상위 4비트
//
// 【타일 렌더링 (캐시 기반)】
//   뷰포트보다 조금 큰 Image 캐시(cacheImage)에 타일을 그려두고
//   스크롤 시 새 행/열만 추가로 그리는 방식 (순환 버퍼)
//
// 【파티클 이펙트 종류】
//   chapter 20: setParticleEffect(0)
//   플레이어 effectTimer >= 0: setParticleEffect(1)
//   type 3: particle.png 에 알파 마스크를 적용한 이미지 사용
//
// 【뷰포트 규칙】
//   viewX/viewY: 현재 카메라 위치 (맵 좌상단 기준, 픽셀)
//
// ==========================================================================
public final class TileMap {

    // =====================================================================
    // 카메라 / 맵 전체 정보
    // =====================================================================
    public static int mapWidth, mapHeight; // in tiles
    /**
     * One byte per tile in row-major order, read as tileData[ty * mapWidth + tx]. While it is null
     * no map is loaded: the camera methods return at once and draw only fills the view black
     * before drawing sprites.
     */
    private byte[] tileData;               // 타일 인덱스 배열
    /**
     * Static so that the static collision checks can read it. It holds two tiles per byte, so its
     * length is the tile count halved and rounded up.
     */
    private static byte[] tileAttrs;          // 타일 속성값 (4비트×2씩 패킹)
    /**
     * Pixel position of the view's top-left corner in the map. It goes negative when the map is
     * smaller than the view: centerView puts a 10-tile-wide (160 px) map at viewX = (160 - 320) /
     * 2 = -80, which centres the map with black margins.
     */
    public static int viewX, viewY;               // 카메라 위치 (픽셀)
    /**
     * draw moves this value one step toward zero each frame. A negative value offsets the scene by
     * 3 px on odd frames, and a positive value replaces the tiles with white.
     */
    public static int shakeTicks;                              // 음수이면 화면 흔들림, 양수이면 흰 화면

    // =====================================================================
    // 타일 캐시 이미지 (스크롤 최적화)
    // - 뷰포트 크기 + 1타일 여백으로 구성
    // - 스크롤 시 새로 나타나는 열/행만 다시 그림
    // =====================================================================
    private Image cacheImage;               // 타일 캐시용 오프스크린 이미지
    /**
     * Receives black as its colour once, when the cache is created. fillTileBlack depends on that
     * colour and never sets one itself.
     */
    private Graphics cacheGraphics;
    /**
     * One tile wider than the view needs, and always a multiple of 16. A view that is not aligned
     * to the 16 px grid can then still be covered entirely from the cache.
     */
    private int cacheWidth = (ByteUtil.ceilDiv(320, 16) + 1) * 16; // 캐시 픽셀 폭
    /**
     * Built the same way as cacheWidth from the 211 px view height, so a view that straddles a
     * tile row still fits.
     */
    private int cacheHeight = (ByteUtil.ceilDiv(211, 16) + 1) * 16; // 캐시 픽셀 높이
    /**
     * Must equal cacheWidth / 16, so that a full refill covers exactly the cache and the modulo
     * wrap of the column offsets lines up with it.
     */
    private int cacheTilesX = ByteUtil.ceilDiv(320, 16) + 1; // 캐시 타일 수 (가로)
    /**
     * Must equal cacheHeight / 16 for the same reason as cacheTilesX.
     */
    private int cacheTilesY = ByteUtil.ceilDiv(211, 16) + 1;  // 캐시 타일 수 (세로)

    /**
     * Map tile firstTileX + i is stored at cache x (cacheOffsetX + 16 * i) mod cacheWidth, and the
     * same holds vertically. These values can be negative when the view extends past the map's top
     * or left edge.
     */
    private int firstTileX, firstTileY;  // 캐시 첫 타일의 좌상단 맵 좌표
    /**
     * Always multiples of 16 in [0, cacheWidth) and [0, cacheHeight). They move by one tile
     * whenever a scroll retires one column or row and brings in another.
     */
    private int cacheOffsetX, cacheOffsetY; // 캐시 순환 버퍼 오프셋
    /**
     * Set by centerView and cleared by draw after a full refill. The incremental path adds at most
     * one column and one row per frame, so it can follow camera moves of up to 16 px per frame.
     * The 8 px steps of scrollView and clampView stay within that and leave this flag alone.
     */
    private boolean needsRedraw;           // 전체 재렌더 필요 여부

    // =====================================================================
    // 타일셋
    // =====================================================================
    private byte tilesetId;
    /**
     * Loaded again on every loadTiles call from tilesetId. tilesPerRow is derived from its width.
     */
    private Image tileset;
    /**
     * Number of 16 px tile columns in the tileset image. It splits a tile index into a source
     * column and row.
     */
    private byte tilesPerRow;  // 타일셋 이미지 폭 / 16

    // =====================================================================
    // 맵 오브젝트 (타일 위에 올라가는 스프라이트)
    // =====================================================================
    private byte objectTypeCount;       // 오브젝트 타입 수
    /**
     * Cumulative last sprite index of each type. With {3, 7, 9}, type 0 owns sprites 0..3, type 1
     * owns 4..7 and type 2 owns 8..9.
     */
    private byte[] objectTypeSizes;     // 타입별 마지막 스프라이트 인덱스 (누적)
    private byte objectCount;           // 현재 맵의 오브젝트 개수
    /**
     * x and y are given in tiles. In the third byte, bit 7 is the mirror flag and the low 7 bits
     * are a global sprite index.
     */
    private byte[] objectData;          // {x, y, flip|spriteIdx} × objectCount
    /**
     * Rebuilt by updateObjectVisibility after each drawTiles call. drawObjects takes a negative
     * result from next() as the end of the set. Its y-merge gives back-to-front order only if each
     * source list already comes in ascending y.
     */
    private BitFlags visibleObjects;     // 화면 근처 오브젝트 목록 (비트 집합)

    // =====================================================================
    // 파티클 이펙트
    // =====================================================================
    public boolean particlesActive;
    /**
     * The meaning of each row depends on effectType. A slot whose life (element 0) is 0 is free
     * for reuse. Effect 3 also uses -1 to mark a launcher that has burst and waits to be
     * relaunched.
     */
    private short[][] particles;  // type 3 기준: {life, type, x, y, vx, vy, frame}
    private byte effectType;      // -1=없음, 0~3=효과 종류
    /**
     * Effect 0 keeps 6 here as the streak slope factor. Effect 1 overwrites it for every particle
     * with the diameter of the white inner circle.
     */
    private byte particleSpeed;   // 타입 0: 기울기 배율, 타입 1: 안쪽 원 크기

    // =====================================================================
    // 파티클 이펙트 type 3 이미지
    // =====================================================================
    private Image particleSheet;      // particle.png 원본
    /**
     * Indexed by particle element 6, so entries near the end are the more transparent copies. It
     * is left null if particle.png fails to load.
     */
    private Image[] particleFrames;   // 마스크별로 만든 이미지 (뒤로 갈수록 투명)
    /**
     * Each mask is ANDed with ARGB pixels. The low 24 bits are all set, so only the alpha byte
     * changes. Because the operation is a bitwise AND and not a scale, an opaque pixel takes the
     * mask's top byte exactly as its alpha.
     */
    int[] particleMasks = new int[]{  // 20단계 알파 마스크 (점점 투명해지는 순)
            0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
            0xfdffffff, 0xfaffffff, 0xf7ffffff, 0xf0ffffff, 0xddffffff, 0xccffffff,
            0xbbffffff, 0xaaffffff, 0x88ffffff, 0x66ffffff, 0x33ffffff, 0x11ffffff, 0x00ffffff
    };
    /**
     * Drawn at the map's origin before the background, so it scrolls with the map. It is null in
     * chapters that do not use it.
     */
    Image moonImage;             // moon3.png (특정 chapter에서 배경 위에 그림)

    // =====================================================================
    // 카메라 포커스 = 가운데 (지정 좌표를 화면 중심에 놓으려 함, 즉시 반영)
    // @param pixelX  포커스 X (픽셀)
    // @param pixelY  포커스 Y (픽셀)
    // =====================================================================
    public final void centerView(int pixelX, int pixelY) {
        // Without a map there is nothing to centre on, and needsRedraw is left unchanged.
        if (tileData == null)
            return;
        int mapPixelW = mapWidth * 16;
        // A map that fits in the view is centred, even if that makes viewX negative. For example,
        // 15 tiles = 240 px gives viewX = -40, and drawTiles fills the tiles outside the map with
        // black.
        if (mapPixelW <= 320) {
            viewX = (mapPixelW - 320) / 2;
        } else {
            // Otherwise the target is put in the middle and then clamped. For a 640 px map with
            // pixelX 600, viewX would be 440, but 600 + 160 > 640, so viewX becomes 320.
            viewX = pixelX - 160;
            if (viewX < 0) {
                viewX = 0;
            } else if (pixelX + 160 > mapPixelW) {
                viewX = mapPixelW - 320;
            }
        }
        int mapPixelH = mapHeight * 16;
        // Same rule as the X axis with the 211 px view height. Its half is taken as 105 px, so the
        // target sits at viewY + 105.
        if (mapPixelH <= 211) {
            viewY = (mapPixelH - 211) / 2;
        } else {
            viewY = pixelY - 105;
            if (viewY < 0) {
                viewY = 0;
            } else if (pixelY + 105 > mapPixelH) {
                viewY = mapPixelH - 211;
            }
        }
        // The jump can be any distance, which the one-tile incremental update cannot follow, so
        // the next draw refills the whole cache.
        needsRedraw = true;
    }

    // =====================================================================
    // 카메라 부드럽게 추적 (화면 가장자리 여백 안으로 들어오면 최대 8px 이동)
    // =====================================================================
    public final void scrollView(int pixelX, int pixelY) {
        // Unlike centerView, this method does not set needsRedraw. It can only rely on the
        // incremental update because each axis moves by at most 8 px.
        if (tileData == null)
            return;
        // X 축
        if (mapWidth * 16 > 320) {
            // The view moves left only when the target is within 64 px of the left edge. With
            // viewX 100 and pixelX 150, the result is max(0, max(86, 92)) = 92, an 8 px step. With
            // pixelX 160, the result is max(96, 92) = 96, just enough to put the target 64 px
            // inside.
            if (pixelX < viewX + 64) { // 화면 왼쪽 64px 안쪽
                viewX = Math.max(0, Math.max(pixelX - 64, viewX - 8));
            } else if (viewX + 256 < pixelX) { // 화면 오른쪽 64px 안쪽
                // The limit mapWidth * 16 - 320 keeps the right edge of the view on the map. The
                // step is the smaller of 8 px and the move that puts the target 64 px from the
                // right edge.
                viewX = Math.min(mapWidth * 16 - 320,
                        Math.min(viewX + 8, pixelX + 64 - 320));
            }
        }
        // Y 축
        if (mapHeight * 16 > 211) {
            if (pixelY - viewY < 96) { // 화면 위 96px 안쪽
                // The top margin is 96 px, while the bottom test at viewY + 147 leaves 64 px below
                // the target (211 - 64 = 147).
                viewY = Math.max(0, Math.max(pixelY - 96, viewY - 8));
            } else if (viewY + 147 < pixelY) { // 화면 아래 64px 안쪽
                viewY = Math.min(mapHeight * 16 - 211,
                        Math.min(viewY + 8, pixelY + 64 - 211));
            }
        }
    }

    // =====================================================================
    // 캐릭터 위치 쪽으로 카메라를 한 단계 이동
    // =====================================================================
    public final void centerOnActor(Actor actor) {
        if (tileData == null)
            return;
        if (actor == null)
            return;
        // Uses the actor's x and y fields directly as the point to centre on. The camera moves by
        // at most 8 px per axis per call.
        clampView(actor.x, actor.y);
    }

    // =====================================================================
    // 지정 좌표가 화면 중앙에 오도록 최대 8px씩 이동 (맵 범위로 제한)
    // =====================================================================
    public static void clampView(int actorPixelX, int actorPixelY) {
        // Each axis moves only when the map is larger than the view on that axis. Smaller maps
        // keep whatever position centerView gave them.
        if (211 < mapHeight * 16) {
            // This is the distance from the view centre to the target, capped to ±8 and then
            // clamped to the map. With viewY 0 and actorPixelY 300, the delta 195 becomes 8, so
            // viewY becomes 8. A delta of -3 is applied as is.
            int yDelta = actorPixelY - viewY - 105;
            if (Math.abs(yDelta) > 8) {
                if (yDelta > 0) {
                    yDelta = 8;
                } else {
                    yDelta = -8;
                }
            }
            viewY = ByteUtil.clamp(viewY + yDelta, 0, mapHeight * 16 - 211);
        }
        if (320 < mapWidth * 16) {
            // Same steps as Y with the 160 px half width. No map check is made here: a map of 0
            // tiles fails the size test and leaves the view unchanged.
            int xDelta = actorPixelX - viewX - 160;
            if (Math.abs(xDelta) > 8) {
                if (xDelta > 0) {
                    xDelta = 8;
                } else {
                    xDelta = -8;
                }
            }
            viewX = ByteUtil.clamp(viewX + xDelta, 0, mapWidth * 16 - 320);
        }
    }

    // =====================================================================
    // 타일셋 로드 + 캐시 이미지 생성
    // =====================================================================
    public final void loadTiles() {
        // The cache is created once, and only after a map is loaded, and it is kept for later
        // maps. Its black colour is set here because drawTiles never sets a colour for empty
        // tiles.
        if (cacheImage == null && tileData != null) {
            cacheImage = Image.createImage(cacheWidth, cacheHeight);
            cacheGraphics = cacheImage.getGraphics();
            cacheGraphics.setColor(0);  // 빈 타일 채움 색: 검정
        }

        // The tileset is reloaded on every call from the tilesetId read by loadMap, so this method
        // must follow loadMap.
        tileset = SpriteDraw.loadImage(0, tilesetId);
        // The tileset width in whole 16 px columns. For example, a 128 px wide image gives 8,
        // which drawTiles uses to split indices.
        tilesPerRow = (byte) (tileset.getWidth() / 16);

        // Sized to the objectCount of the last loadMap call, so every object slot index fits the
        // set.
        visibleObjects = new BitFlags(objectCount);
        // chapter 0, 70, 71, 85 에서만 moon3.png 사용
        if (GameMain.chapter == 0 || GameMain.chapter == 71 || GameMain.chapter == 70
                || GameMain.chapter == 85) {
            // The image is loaded only once while one of these chapters stays active. If loading
            // fails, moonImage stays null and draw skips it.
            if (moonImage == null) {
                try {
                    moonImage = Image.createImage("/moon3.png");
                } catch (Exception e) {}
            }
        } else if (moonImage != null) {
            // Dropped in every other chapter so that draw stops showing it.
            moonImage = null;
        }
    }

    // =====================================================================
    // 파티클 이펙트 설정
    // =====================================================================
    public final void setParticleEffect(byte effectType) {
        // Turning the effect off releases the particle arrays and images. draw then stops calling
        // drawParticles because particlesActive is false.
        if (effectType == -1) {
            particlesActive = false;
            particles = null;
            particleSheet = null;
            particleFrames = null;
            this.effectType = -1;
            return;
        }
        particlesActive = true;
        this.effectType = effectType;
        switch (effectType) {
            case 0: // 사선 빗줄기
                // All 80 slots start with life 0, so drawParticles seeds every one of them on the
                // first frame.
                particles = new short[80][4];
                particleSpeed = 6;
                break;
            case 1: // 떨어지는 흰 원
                // Five shorts per slot: life, size, x, y and a wobble counter. They start free,
                // just like those of effect 0.
                particles = new short[40][5];
                break;
            case 2: // 흔들리며 떨어지는 십자 모양 입자
                particles = new short[80][5];
                particleSpeed = 6;
                // The slots are seeded here so the screen starts filled, and each also gets a ±30
                // jitter that later reseeding in drawParticles does not add.
                for (int i = 0; i < particles.length; i++) {
                    particles[i][0] = (short) ByteUtil.randomRange(300, 500);
                    particles[i][1] = (short) ByteUtil.randomRange(1, 5);
                    particles[i][2] = (short) ByteUtil.randomRange(0, 560);
                    // A start value past 320 becomes a y offset at the right edge, so particles
                    // enter along the top and right edges. For example, 450 gives y 130 and x 320,
                    // before the jitter is added.
                    particles[i][3] = particles[i][2] < 320 ? (short) 0 : (short) (particles[i][2] - 320);
                    particles[i][2] = particles[i][2] > 320 ? 320 : particles[i][2];
                    particles[i][3] += ByteUtil.randomRange(-30, 30);
                    particles[i][2] += ByteUtil.randomRange(-30, 30);
                    // The wobble counter starts at the size, which drawParticles compares against
                    // 2.
                    particles[i][4] = particles[i][1];
                }
                break;
            case 3: // 솟아올라 터지는 이미지 파티클
                // Seven shorts per slot: life, kind, x, y, vx, vy and frame. Two kind-1 launchers
                // are created here with x from 50 to 270, speed from 20 to 25, angle 270 and life
                // from 40 to 50.
                particles = new short[80][7];
                for (int i = 0; i < 2; i++) {
                    addParticle(
                            1,
                            ByteUtil.randomRange(50, 270),
                            ByteUtil.randomRange(250, 255),
                            ByteUtil.randomRange(20, 25),
                            270,
                            ByteUtil.randomRange(40, 50),
                            0);
                }
                try {
                    // All 20 masked copies are built once here, so drawing each frame only picks
                    // one by index.
                    particleSheet = Image.createImage("/particle.png");
                    // 마스크별 이미지 생성
                    particleFrames = new Image[particleMasks.length];
                    for (int i = 0; i < particleMasks.length; i++) {
                        particleFrames[i] = tintImage(particleSheet, particleMasks[i]);
                    }
                } catch (Exception e) {
                }
                // Returns so that no further setup runs for this effect.
                return;
        }
    }

    // =====================================================================
    // 원본 픽셀에 마스크를 AND 해 새 이미지 생성
    // =====================================================================
    private static Image tintImage(Image src, int mask) {
        // Reads the pixels as ARGB and ANDs each one with the mask. Mask 0x88ffffff turns
        // 0xff123456 into 0x88123456, and a pixel with alpha 0x7f gets 0x7f & 0x88 = 0x08.
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int j = 0; j < pixels.length; j++) {
            pixels[j] = pixels[j] & mask;
        }
        // The alpha flag is true, so the masked alpha is kept in the new image.
        return Image.createRGBImage(pixels, w, h, true);
    }

    // =====================================================================
    // 파티클 갱신 + 렌더링
    // =====================================================================
    private void drawParticles(Graphics g) {
        switch (effectType) {
            // Slots hold life, x, y and length. A slot lives 13 to 17 frames: a falling streak
            // first, then an ellipse during the last four frames.
            case 0: { // 사선 빗줄기, 수명 끝에 타원
                g.setColor(0xffffff);
                for (byte i = 0; i < particles.length; i++) {
                    if (particles[i][0] == 0) {
                        particles[i][0] = (short) ByteUtil.randomRange(13, 17);
                        // This folds one number from 0 to 560 into a start point on the top or
                        // right edge. For example, 450 gives y = 130, clamped at 0 when smaller,
                        // and x = 450 - 130 = 320.
                        particles[i][1] = (short) ByteUtil.randomRange(0, 560);
                        particles[i][2] = (short) (particles[i][1] - 320);
                        particles[i][2] = particles[i][2] < 0 ? 0 : particles[i][2];
                        particles[i][1] -= particles[i][2];
                        particles[i][3] = (short) ByteUtil.randomRange(4, 20);
                    } else {
                        // A particle below y 240 or left of x 0 is freed at once and reseeded next
                        // frame, without its splash.
                        if (particles[i][2] <= 240 && particles[i][1] >= 0) {
                            if (particles[i][0] < 5) {
                                // The ellipse shrinks as life falls. With length 16 and life 2, it
                                // is 8 × 4 px, centred 4 px left of and 2 px above the particle.
                                g.drawArc(
                                        particles[i][1] - (particles[i][3] >> particles[i][0]),
                                        particles[i][2] - (particles[i][3] >> particles[i][0] >> 1),
                                        particles[i][3] >> particles[i][0] << 1,
                                        particles[i][3] >> particles[i][0],
                                        0,
                                        360);
                            } else {
                                // The streak slopes up and to the right from the particle. With
                                // length 16 and particleSpeed 6, it reaches (x + 6, y - 16).
                                g.drawLine(
                                        particles[i][1],
                                        particles[i][2],
                                        particles[i][1] + (particles[i][3] * particleSpeed >> 4),
                                        particles[i][2] - particles[i][3]);
                                // Each frame the particle moves down and to the left: length 16
                                // gives x - 12 and y + 32. The shift applies to the whole product.
                                particles[i][1] -= particles[i][3] * particleSpeed >> 3;
                                particles[i][2] += particles[i][3] << 1;
                            }
                            // When life reaches 0, the slot is reseeded on the next frame.
                            particles[i][0]--;
                        } else {
                            particles[i][0] = 0;
                        }
                    }
                }
                return;
            }
            case 1: { // 떨어지는 흰 원 (세로 4개씩)
                // Slots hold life, size, x, y and wobble counter. Every particle lives 45 frames
                // unless it leaves the area first.
                for (byte i = 0; i < particles.length; i++) {
                    if (particles[i][0] == 0) {
                        particles[i][0] = 45;
                        // The size (4 to 8) is both the diameter of the blue circle and the fall
                        // speed in px per frame. A start x outside 0..320 is drawn once and then
                        // recycled by the check below.
                        particles[i][1] = (short) ByteUtil.randomRange(4, 8);
                        particles[i][2] = (short) ByteUtil.randomRange(-40, 360);
                        particles[i][3] = (short) ByteUtil.randomRange(-60, 0);
                        particles[i][4] = particles[i][1];
                    } else {
                        // The particle falls by its own size each frame, so bigger circles fall
                        // faster.
                        particles[i][3] += particles[i][1];
                        // The counter runs 0, 1, 2, 3 and then jitters, so x moves sideways by up
                        // to twice the size every fourth frame. Because the counter starts at the
                        // size, the first update jitters at once.
                        if (particles[i][4] > 2) {
                            particles[i][2] += ByteUtil.randomRange(
                                    -particles[i][1] << 1,
                                    particles[i][1] << 1);
                            particles[i][4] = 0;
                        } else {
                            particles[i][4]++;
                        }
                        // One particle stands for four circles stacked 60 px apart, which makes a
                        // falling column.
                        g.setColor(0x5555ff);
                        for (int j = 0; j < 4; j++) {
                            g.fillArc(
                                    particles[i][2] - (particles[i][1] >> 1),
                                    particles[i][3]
                                            - (particles[i][1] >> 1)
                                            + 60 * j,
                                    particles[i][1],
                                    particles[i][1],
                                    0,
                                    360);
                        }
                        g.setColor(0xffffff);
                        // The white inner circle has diameter size - 2 - size / 8: 8 gives 5 and 4
                        // gives 2. It is drawn over the blue one and centred with its own radius.
                        particleSpeed =
                                (byte)
                                        (particles[i][1] - 2 - (particles[i][1] >> 3));
                        for (int j = 0; j < 4; j++) {
                            g.fillArc(
                                    particles[i][2] - (particleSpeed >> 1),
                                    particles[i][3] - (particleSpeed >> 1) + 60 * j,
                                    particleSpeed,
                                    particleSpeed,
                                    0,
                                    360);
                        }
                        particles[i][0]--;
                        // Once past the bottom or the sides, life is set to 0 so the slot is
                        // reseeded on the next frame.
                        if (particles[i][3] > 240
                                || particles[i][2] < 0
                                || particles[i][2] > 320) {
                            particles[i][0] = 0;
                        }
                    }
                }
                return;
            }
            case 2: { // 흔들리며 떨어지는 십자 모양 입자
                // Slots hold life, size, x, y and counter. The reseed uses the same edge folding
                // as setParticleEffect but without the ±30 jitter.
                for (byte i = 0; i < particles.length; i++) {
                    if (particles[i][0] == 0) {
                        particles[i][0] = (short) ByteUtil.randomRange(300, 500);
                        particles[i][1] = (short) ByteUtil.randomRange(1, 5);
                        particles[i][2] = (short) ByteUtil.randomRange(0, 560);
                        particles[i][3] = particles[i][2] < 320 ? (short) 0 : (short) (particles[i][2] - 320);
                        particles[i][2] = particles[i][2] > 320 ? 320 : particles[i][2];
                        particles[i][4] = particles[i][1];
                    } else {
                        // The counter only climbs until it passes 2 and is never reset, so after
                        // the first frames the particle jitters every frame by up to size * 6 / 8
                        // (±3 for size 4).
                        if (particles[i][4] > 2) {
                            particles[i][2] += ByteUtil.randomRange(
                                    -(particles[i][1] * 6 >> 3),
                                    particles[i][1] * 6 >> 3);
                        } else {
                            particles[i][4]++;
                        }
                        // Drift is size * 3 / 8 px to the left and size / 2 px down per frame. A
                        // size of 1 gives zero drift, fall and jitter, so such a particle stays
                        // put until its 300 to 500 frames run out.
                        particles[i][2] -= particles[i][1] * 3 >> 3;
                        particles[i][3] += particles[i][1] >> 1;
                        particles[i][0]--;
                        // A colour is picked at random each frame, so the particles flicker among
                        // three shades.
                        switch (ByteUtil.randomRange(0, 2)) {
                            case 0:
                                g.setColor(0xc178c5);
                                break;
                            case 1:
                                g.setColor(0x6b5895);
                                break;
                            case 2:
                                g.setColor(0x8965b7);
                                break;
                            default:
                                break;
                        }
                        // Two bars form a plus sign. With size 4, they are a 2 × 4 bar at x + 1
                        // and a 4 × 2 bar at y + 1.
                        g.fillRect(
                                particles[i][2] + (particles[i][1] >> 2),
                                particles[i][3],
                                particles[i][1] >> 1,
                                particles[i][1]);
                        g.fillRect(
                                particles[i][2],
                                particles[i][3] + (particles[i][1] >> 2),
                                particles[i][1],
                                particles[i][1] >> 1);
                        // A particle that leaves past x -20 or y 255 is freed. Otherwise it lives
                        // out its frames.
                        if (particles[i][2] < -20 || particles[i][3] > 255) {
                            particles[i][0] = 0;
                        }
                    }
                }
                return;
            }
            case 3: { // 솟아올라 터지는 이미지 파티클
                g.setColor(0xff);
                for (int i = 0; i < particles.length; i++) {
                    if (particles[i][0] > 0) {
                        int ptype = particles[i][1];
                        switch (ptype) {
                            case 1:
                                // Launchers are clipped to the full screen and fragments to its
                                // top 120 px, so fragments vanish below that line.
                                g.setClip(0, 0, 320, 240);
                                break;
                            case 2: {
                                g.setClip(0, 0, 320, 120);
                                // 파편은 점점 투명한 이미지로 넘어감
                                int pf = particles[i][6] + ByteUtil.randomRange(0, 3);
                                particles[i][6] = (short) (pf > particleMasks.length - 1 ? particleMasks.length - 1 : pf);
                                if (particles[i][0] <= 1) {
                                    g.setColor(0x252e71);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // Drawn centred on the particle. This reads particleFrames, which
                        // setParticleEffect filled.
                        g.drawImage(particleFrames[particles[i][6]],
                                particles[i][2], particles[i][3], Graphics.HCENTER | Graphics.VCENTER);
                        // A simple Euler step. vy grows by 1 each frame as gravity, with screen y
                        // increasing downward.
                        particles[i][2] += particles[i][4];
                        particles[i][3] += particles[i][5];
                        particles[i][5]++;
                        particles[i][0]--;
                        switch (ptype) {
                            case 1: { // 정점에서 터지면 4그룹 31개 파편 생성
                                // A launcher bursts on the frame its vertical speed first exceeds
                                // 1. The fragments inherit its position and current frame.
                                if (particles[i][5] > 1) {
                                    // Angles k * 360 / 11 for k = 0..11 run from 0 to 360, so the
                                    // first and last fragments of this ring move in the same
                                    // direction. The other rings follow the same pattern.
                                    for (int k = 0; k < 12; k++) {
                                        addParticle(
                                                2,
                                                particles[i][2],
                                                particles[i][3],
                                                6,
                                                k * 360 / 11,
                                                13,
                                                particles[i][6]);
                                    }
                                    for (int k = 0; k < 8; k++) {
                                        addParticle(
                                                2,
                                                particles[i][2],
                                                particles[i][3],
                                                2,
                                                k * 360 / 7,
                                                13,
                                                particles[i][6]);
                                    }
                                    for (int k = 0; k < 10; k++) {
                                        addParticle(
                                                2,
                                                particles[i][2],
                                                particles[i][3],
                                                4,
                                                k * 360 / 9,
                                                13,
                                                particles[i][6]);
                                    }
                                    // A fragment with speed 0 stays at the burst point, falls
                                    // under gravity and fades.
                                    for (int k = 0; k < 1; k++) {
                                        addParticle(
                                                2,
                                                particles[i][2],
                                                particles[i][3],
                                                0,
                                                0,
                                                13,
                                                particles[i][6]);
                                    }
                                    // -1 keeps the slot from being reused by addParticle until the
                                    // spent launcher is replaced. Fragments placed in later slots
                                    // are processed in this same pass, and those in earlier slots
                                    // on the next frame.
                                    particles[i][0] = -1;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } else {
                        // Only spent launchers spawn a replacement, not fragments that reach life
                        // 0. This keeps the launcher count steady as long as addParticle finds a
                        // free slot.
                        if (particles[i][0] == -1) {
                            particles[i][0] = 0;
                            addParticle(
                                    1,
                                    ByteUtil.randomRange(50, 270),
                                    ByteUtil.randomRange(250, 255),
                                    ByteUtil.randomRange(20, 25),
                                    270,
                                    ByteUtil.randomRange(40, 50),
                                    0);
                        }
                    }
                }
            }
        }
    }

    // =====================================================================
    // 새 파티클 추가 (빈 슬롯 찾음), 속도는 각도/속력에서 계산 (1024 고정소수)
    // =====================================================================
    private void addParticle(int type, int x, int y, int speed, int angle, int life, int frame) {
        // Takes the first slot with life 0. When all slots are busy, the particle is dropped
        // silently. Two launchers and two full bursts use 2 + 2 × 31 = 64 of the 80 slots.
        for (int i = 0; i < particles.length; i++) {
            if (particles[i][0] == 0) {
                particles[i][0] = (short) life;
                particles[i][1] = (short) type;
                particles[i][2] = (short) x;
                particles[i][3] = (short) y;
                // The shift by 10 removes the 1024 scale of the trig value and rounds toward minus
                // infinity. For example, -512 * 3 >> 10 = -2, not -1.
                particles[i][4] = (short) (ByteUtil.cos(angle) * speed >> 10);
                particles[i][5] = (short) (ByteUtil.sin(angle) * speed >> 10);
                particles[i][6] = (short) frame;
                return;
            }
        }
    }

    // =====================================================================
    // 메인 렌더링
    // 순서: 흔들림 적용 → 새 타일 보충 → 캐시 블릿 → 오브젝트/액터/오버레이
    //       → 흔들림 해제 → 파티클
    // =====================================================================
    public final void draw(Graphics g) {
        // The map-less path draws no particles and does not step shakeTicks.
        if (tileData == null) {
            g.setClip(0, 0, 320, 211);
            g.setColor(0);
            g.fillRect(0, 0, 320, 211);
            Background.draw(g, viewX, viewY);
            drawObjects(g);
            Overlay.draw(g, viewX, viewY);
        } else {

            // 1. 화면 흔들림 (shakeTicks 음수)
            if (shakeTicks < 0) {
                // On odd frames everything up to step 6 is drawn 3 px up and to the left. Step 6
                // must undo this translate so that particles and later drawing are not moved.
                g.translate(-(FrameClock.frame % 2) * 3, -(FrameClock.frame % 2) * 3);
            }

            // 2. 전체 재렌더 / 새 타일 보충
            if (needsRedraw) {
                // Division truncates toward zero, so negative views step back one more tile. viewX
                // -40 gives -40 / 16 = -2, then -3, so the cache starts at -48 px and covers the
                // view.
                firstTileX = viewX / 16;
                firstTileY = viewY / 16;
                if (viewX < 0) {
                    firstTileX--;
                }
                if (viewY < 0) {
                    firstTileY--;
                }

                // A full refill restarts the wrap at the cache origin, which keeps the mapping
                // used by the blit below valid.
                cacheOffsetX = 0;
                cacheOffsetY = 0;
                drawTiles(firstTileX, firstTileY, cacheTilesX, cacheTilesY);
                needsRedraw = false;
            } else {
                // 3. 스크롤: 새로 나타난 행/열만 캐시에 그림
                if (firstTileX * 16 > viewX) {
                    firstTileX--;
                    cacheOffsetX = (cacheOffsetX - 16 + cacheWidth) % cacheWidth;
                    drawTiles(firstTileX, firstTileY, 1, cacheTilesY);
                } else if ((firstTileX + cacheTilesX) * 16 < viewX + 320) {
                    // The new right column goes into the slot of the old first column, because
                    // tile firstTileX + cacheTilesX maps to the same cache position. The offset
                    // advances only after drawing.
                    drawTiles(firstTileX + cacheTilesX, firstTileY, 1, cacheTilesY);
                    firstTileX++;
                    cacheOffsetX = (cacheOffsetX + 16) % cacheWidth;
                }
                // Rows are handled after columns, so a diagonal step draws the new row with the
                // already updated column offset, and both wraps stay consistent.
                if (firstTileY * 16 > viewY) {
                    firstTileY--;
                    cacheOffsetY = (cacheOffsetY - 16 + cacheHeight) % cacheHeight;
                    drawTiles(firstTileX, firstTileY, cacheTilesX, 1);
                } else if ((firstTileY + cacheTilesY) * 16 < viewY + 211) {
                    drawTiles(firstTileX, firstTileY + cacheTilesY, cacheTilesX, 1);
                    firstTileY++;
                    cacheOffsetY = (cacheOffsetY + 16) % cacheHeight;
                }
            }

            // 4. 캐시 블릿
            //    - GameMain.isPaused() 이거나 shakeTicks 양수이면 흰 화면
            if (GameMain.isPaused()) {
                g.setClip(0, 0, 320, 211);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 320, 211);
            } else if (shakeTicks > 0) {
                g.setClip(0, 0, 320, 211);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 320, 211);
            } else {
                // The view's offset inside its first tile (0 to 15 px) plus the wrap offset. With
                // a wrap offset of cacheWidth - 16 and a 5 px in-tile offset, srcX = cacheWidth -
                // 11 and vW = 11.
                int srcX = viewX - firstTileX * 16 + cacheOffsetX;
                int srcY = viewY - firstTileY * 16 + cacheOffsetY;
                int vW = Math.min(cacheWidth - srcX, 320);  // 우측 초과 처리
                int vH = Math.min(cacheHeight - srcY, 211); // 하단 초과 처리

                // 순환 버퍼: 캐시 경계 넘어가면 4등분으로 나눠 그림
                g.setClip(0, 0, vW, vH);
                // The first piece is the part of the cache up to its right and bottom edges,
                // placed at the top-left of the screen.
                g.drawImage(cacheImage, -srcX, -srcY, Graphics.TOP | Graphics.LEFT);

                // When the view wraps on both axes, the cache's top-left corner is placed at (vW,
                // vH) for the bottom-right piece.
                if (vW < 320 && vH < 211) {
                    g.setClip(vW, vH, 320 - vW, 211 - vH);
                    g.drawImage(cacheImage, vW, vH, Graphics.TOP | Graphics.LEFT);
                }
                // The horizontal wrap continues from cache x 0 at screen x vW, at the same source
                // row as the first piece.
                if (vW < 320) {
                    g.setClip(vW, 0, 320 - vW, vH);
                    g.drawImage(cacheImage, vW, -srcY, Graphics.TOP | Graphics.LEFT);
                }
                // The vertical wrap continues from cache y 0 at screen y vH, at the same source
                // column as the first piece.
                if (vH < 211) {
                    g.setClip(0, vH, vW, 211 - vH);
                    g.drawImage(cacheImage, -srcX, vH, Graphics.TOP | Graphics.LEFT);
                }
            }

            // 5. 화면 Clip 해제 후 오브젝트/액터/오버레이
            g.setClip(0, 0, 320, 240);
            if (moonImage != null) {
                // Anchor 0 means the top-left corner in MIDP.
                g.drawImage(moonImage, -viewX, -viewY, 0);
            }
            // The drawing order sets the layers: moon, background, y-sorted sprites, triggers,
            // then overlay on top.
            Background.draw(g, viewX, viewY);
            drawObjects(g);
            GameMain.drawTriggers(g, viewX, viewY);
            Overlay.draw(g, viewX, viewY);

            // 6. 화면 흔들림 종료
            if (shakeTicks < 0) {
                // Undoes the translate made at the start of the frame, then counts the shake one
                // frame closer to zero.
                g.translate(FrameClock.frame % 2 * 3, FrameClock.frame % 2 * 3);
                shakeTicks++;
            } else if (shakeTicks > 0) {
                shakeTicks--;
            }

            // 7. 플레이어 상태에 따라 이펙트 1 켜고 끄기
            if (GameMain.player != null) {
                // Effect 1 starts only when no other effect is running, so chapter 20's effect 0
                // is not replaced. It stops only if effect 1 is the one running.
                if (!particlesActive && GameMain.player.effectTimer >= 0 && effectType != 1) {
                    setParticleEffect((byte) 1);
                } else if (GameMain.player.effectTimer < 0 && effectType == 1) {
                    setParticleEffect((byte) -1);
                }
            }

            // 8. 파티클 그리기
            if (particlesActive) {
                // The clip is reset again because sprite drawing may have left it narrower.
                g.setClip(0, 0, 320, 240);
                drawParticles(g);
            }
        }
    }

    // =====================================================================
    // 네 값 중 최솟값의 위치 (같으면 d, a, b, c 순으로 우선)
    // =====================================================================
    private static int pickMinIndex(int a, int b, int c, int d) {
        // Sources whose list has run out pass 999999, so any real y wins. For example, (5, 5, 9,
        // 5) gives 3.
        int m = Math.min(a, Math.min(Math.min(b, c), d));
        if (m == d) return 3;
        if (m == a) return 0;
        if (m == b) return 1;
        return 2;
    }

    // =====================================================================
    // 맵 오브젝트, 액터, 캐릭터, 동료 통합 y 정렬 렌더링
    // =====================================================================
    private void drawObjects(Graphics g) {
        int curObjectSlot = -1;
        // During a flash or a pause the map objects are skipped entirely, because their slot stays
        // -1, while actors and characters are still drawn.
        if (shakeTicks <= 0 && !GameMain.isPaused()) {
            visibleObjects.rewind();
            curObjectSlot = visibleObjects.next();
        }
        // One cursor per source list. Each pass of the loop moves one cursor forward by one entry,
        // except the companion cursor, which jumps to the end.
        int curActorIdx = 0, characterIdx = 0;
        int companionIdx = 0;
        int characterCount, companionY;

        characterCount = CharacterList.list == null ? 0 : CharacterList.list.length;
        // 999999 stands in as a y below any real sprite, so a list with nothing left never wins
        // the comparison.
        companionY = 999999;  // 동료 정렬 y (없으면 999999)

        while (true) {
            // The loop ends only when all four lists are used up. Actors run from 0 to
            // actorCount.
            if (curObjectSlot < 0 && curActorIdx == GameMain.actorCount
                    && characterIdx == characterCount
                    && companionIdx >= GameMain.companions.length) break;

            // Objects sort by their tile row centre, actors and companions by getBottom, and
            // characters by getBaseY. All are in map pixels.
            int objY = curObjectSlot >= 0 ? objectY(curObjectSlot) : 999999;
            int actorY = curActorIdx != GameMain.actorCount ? GameMain.actors[curActorIdx].getBottom() : 999999;
            int characterY = characterIdx != characterCount ? CharacterList.list[characterIdx].getBaseY() : 999999;
            // The companion cursor skips entries that are null or not selected without drawing
            // them, and stops at the first selected one.
            for (;
                    companionIdx < GameMain.companions.length;
                    companionIdx++) {
                if (GameMain.companions[companionIdx] != null && GameMain.companions[companionIdx].selected) {
                    companionY = GameMain.companions[companionIdx].getBottom();
                    break;
                }
                companionY = 999999;
            }

            // The scan can use up the companion list between the loop's end test and here.
            if (companionIdx >= GameMain.companions.length) {
                companionY = 999999;  // 동료 없음 ⇒ y 무한대
                // The scan may use up the companions after the end test above: stop when nothing
                // else is left either.
                if (curObjectSlot < 0 && curActorIdx == GameMain.actorCount && characterIdx == characterCount) {
                    break;
                }
            }

            switch (pickMinIndex(actorY, objY, characterY, companionY)) {
                case 0: // GameMain.actors[curActorIdx] 가 y 가 가장 작음 ⇒ 그림
                    // An actor in state 4 is not drawn but still uses up its turn in the merge.
                    if (GameMain.actors[curActorIdx].getState() != 4) {
                        GameMain.actors[curActorIdx].drawSprite(g, viewX, viewY);
                    }
                    curActorIdx++;
                    break;

                case 1: // objectData[curObjectSlot] 가 y 가 가장 작음 ⇒ 그림
                    drawObject(g, objectData, curObjectSlot);
                    curObjectSlot = visibleObjects.next();
                    break;

                case 2: // CharacterList.list[characterIdx] 가 y 가 가장 작음 ⇒ 그림
                    CharacterList.list[characterIdx++].draw(g, viewX, viewY);
                    break;

                case 3: // GameMain.companions[companionIdx] 가 y 가 가장 작음 ⇒ 그리고 동료 목록 종료
                    GameMain.companions[companionIdx].drawSprite(g, viewX, viewY);
                    // Moving the index past the end means only the first selected companion is
                    // drawn in each frame.
                    companionIdx += GameMain.companions.length;
                    break;
            }
        }

        // 메인 플레이어 마지막에 그림
        if (GameMain.player != null) {
            // Drawn after the y-sorted pass, so it lies above all sorted sprites.
            GameMain.player.drawOverlay(g, viewX, viewY);
        }
    }

    // =====================================================================
    // 단일 오브젝트 렌더 (단일 스프라이트 블릿)
    // =====================================================================
    private void drawObject(Graphics g, byte[] objData, int slot) {
        // Objects are placed at the centre of their tile. Tile x 5 with viewX 40 gives screen x
        // 48. The byte is read signed, so only tile columns 0 to 127 place correctly.
        int screenX = objectData[slot * 3] * 16 + 8 - viewX;
        int screenY = objectY(slot) - viewY;
        int flipMode = objectData[slot * 3 + 2] >> 7 & 1; // #7 비트: 좌우 반전
        int spriteRaw = objectData[slot * 3 + 2] & 0x7f;  // 상위 bit 제외 인덱스
        // The mirror bit has already been removed, so the index is 0 to 127. A result of -1 means
        // the index lies beyond the last cumulative size.
        int type = findObjectType(spriteRaw);
        // With sizes {3, 7, 9}, sprite 6 is in type 1 and is frame 6 - 3 - 1 = 2.
        int frameInType = objectFrame(type, spriteRaw);
        SpriteDraw.drawSprite(g, type, frameInType, FrameClock.frame, screenX, screenY, flipMode);
    }

    private int objectY(int slot) {
        // The stored row is a signed byte, so this has the same 0 to 127 range as x.
        return objectData[slot * 3 + 1] * 16 + 8; // Y is stored in TILES, multiply by TILE_SIZE
    }

    // =====================================================================
    // 화면 근처 오브젝트 목록 갱신 (현재 화면에서 먼 것은 제외)
    // =====================================================================
    private void updateObjectVisibility() {
        // The area is computed in tiles around the view: 4 extra columns on each side, 3 extra
        // rows above and 5 below. With viewX 100 and viewY 50, it starts at tile (2, 0) and is 29
        // tiles wide and 22 tall.
        int leftBound = viewX / 16 - 4;           // 4타일 여백
        int topBound = viewY / 16 - 3;            // 3타일 여백
        int tileW = (viewX + 320 - 1) / 16 + 4 + 1 - leftBound;  // 가로 범위 (타일)
        int tileH = (viewY + 211 - 1) / 16 + 5 + 1 - topBound;   // 세로 범위, 하단 여백 5타일
        // The set is rebuilt from scratch on each call, so objects that have left the area drop
        // out.
        visibleObjects.clear(); // 목록 리셋
        for (int i = 0; i < objectCount; i++) {
            if (ByteUtil.inRect(
                    objectData[i * 3],
                    objectData[i * 3 + 1],
                    leftBound,
                    topBound,
                    tileW,
                    tileH)) {
                visibleObjects.set(i); // 화면 근처에 있음
            }
        }
    }

    // =====================================================================
    // 오브젝트 타입 찾기 (각 타입의 누적 마지막 인덱스 기준)
    // =====================================================================
    private int findObjectType(int typeIdx) {
        // Returns the first type whose cumulative last index reaches the sprite index, so
        // objectTypeSizes must be in ascending order.
        for (int i = 0; i < objectTypeCount; i++) {
            if (objectTypeSizes[i] >= typeIdx) {
                return i;
            }
        }
        return -1;
    }

    // =====================================================================
    // 오브젝트 타입 내 프레임 인덱스 (global → type-local)
    // =====================================================================
    private int objectFrame(int type, int globalIdx) {
        // Type 0's frames start at global index 0. Later types subtract the previous type's last
        // index plus one.
        return type == 0 ? globalIdx : globalIdx - objectTypeSizes[type - 1] - 1;
    }

    // =====================================================================
    // 맵 데이터 해제 + 카메라 초기화
    // =====================================================================
    public final void clear() {
        // Setting tileData to null sends the camera methods and draw into their map-less paths.
        // The cache and the moon image are kept for the next map.
        tileData = null;
        tileAttrs = null;
        objectTypeSizes = null;
        tileset = null;
        objectData = null;
        visibleObjects = null;
        viewY = 0;
        viewX = 0;
    }

    // =====================================================================
    // 맵 로드 (md.dat, map*.dat, ter*.dat) + chapter별 파티클 설정
    // =====================================================================
    public final void loadMap(int mapId) {

        // Id 255 loads nothing: only the object count and the camera are reset, and the tiles
        // already loaded stay as they are.
        if (mapId == 255) {
            objectCount = 0;
            viewX = 0;
            viewY = 0;
            return;
        }
        // The chapter's effect is set before loading, so every map switch outside chapter 20 turns
        // off any running effect.
        if (GameMain.chapter == 20) {
            setParticleEffect((byte) 0);
        } else {
            setParticleEffect((byte) -1);
        }

        try {
            DataInputStream mdFile =
                    new DataInputStream(
                            getClass()
                                    .getResourceAsStream(
                                            "/maps/md.dat"));
            // md.dat is read again on every load. It holds a count byte followed by the cumulative
            // sprite sizes that findObjectType uses.
            objectTypeCount = mdFile.readByte();
            objectTypeSizes = new byte[objectTypeCount];

            mdFile.readFully(objectTypeSizes);
            mdFile.close();
            System.gc();
            mdFile =
                    new DataInputStream(
                            getClass()
                                    .getResourceAsStream(
                                            new StringBuffer()
                                                    .append("/maps/map")
                                                    .append(mapId)
                                                    .append(".dat")
                                                    .toString()));

            // This first byte only selects which ter file to open. It is overwritten below by the
            // ter file's own id, which loadTiles uses.
            tilesetId = mdFile.readByte();
            mdFile.skip(1L);
            // The count is a signed byte, so a map holds at most 127 objects. Each object takes
            // three bytes.
            objectCount = mdFile.readByte();
            objectData = new byte[objectCount * 3];

            mdFile.readFully(objectData);
            mdFile.close();
            System.gc();
            mdFile =
                    new DataInputStream(
                            getClass()
                                    .getResourceAsStream(
                                            new StringBuffer()
                                                    .append("/maps/ter")
                                                    .append(tilesetId)
                                                    .append(".dat")
                                                    .toString()));

            tilesetId = mdFile.readByte();
            // Width and height are signed bytes, so maps have at most 127 tiles per side.
            mapWidth = mdFile.readByte();
            mapHeight = mdFile.readByte();
            tileData = new byte[mapWidth * mapHeight];

            mdFile.readFully(tileData);
            // Attributes are stored two tiles per byte, so a 15 × 10 map needs 75 bytes.
            tileAttrs = new byte[ByteUtil.ceilDiv(mapWidth * mapHeight, 2)];

            mdFile.readFully(tileAttrs);
            mdFile.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // =====================================================================
    // 맵에 쓰인 오브젝트 스프라이트 인덱스를 모아 SpriteDraw에 넘김
    // =====================================================================
    public final void prepareObjectSprites() {
        // 128 bits cover every 7-bit sprite index. This reads objectData, so loadMap must have run
        // first.
        BitFlags usedSprites = new BitFlags(128);
        markUsedSprites(objectData, objectCount, usedSprites);
        SpriteDraw.prepareSprites(usedSprites, objectTypeSizes, GameMain.scriptCode);
    }

    // =====================================================================
    // 스프라이트 인덱스 (flip bit 제외) 수집
    // tile & 0x7f → 7비트만 유지
    // =====================================================================
    private static void markUsedSprites(byte[] objData, byte count, BitFlags usedSprites) {
        for (int i = 0; i < count; i++) {
            // The mirror bit is masked off, so mirrored and plain uses of a sprite mark the same
            // bit, and duplicates collapse.
            usedSprites.set(objData[i * 3 + 2] & 0x7f);
        }
    }

    // =====================================================================
    // 좌표가 화면 중앙에 있거나 카메라가 맵 끝에 닿아 더 따라갈 수 없는지
    // =====================================================================
    public static boolean isViewEdge(int pixelX, int pixelY) {
        // Each axis passes when the map fits the view, when the target is exactly at the view
        // centre, or when the camera sits at an edge with the target in that half. On a 640 px map
        // with viewX 320 and pixelX 500, the X axis passes because 500 > 480.
        return ((320 >= mapWidth * 16
                        || pixelX == viewX + 160
                        || viewX == 0 && pixelX < 160
                        || pixelX > mapWidth * 16 - 160 && viewX == mapWidth * 16 - 320)
                && (211 >= mapHeight * 16
                        || pixelY == viewY + 105
                        || viewY == 0 && pixelY < 105
                        || pixelY > mapHeight * 16 - 105 && viewY == mapHeight * 16 - 211));
    }

    // =====================================================================
    // 사각형이 맵 밖으로 나가거나 막힌 타일과 겹치면 true
    // =====================================================================
    public static boolean isRectBlocked(int x1, int y1, int x2, int y2) {
        // A rectangle that touches the right or bottom map edge is allowed: x2 equal to the map's
        // pixel width passes here, and hasBlockingTile skips that tile column because it lies
        // outside the map.
        return (x1 < 0
                        || y1 < 0
                        || x2 > mapWidth * 16
                        || y2 > mapHeight * 16)
                || hasBlockingTile(x1, y1, x2, y2);
    }

    // =====================================================================
    // 사각형이 걸친 타일 중 속성이 0이 아닌 타일이 있는지
    // =====================================================================
    public static boolean hasBlockingTile(int x1, int y1, int x2, int y2) {

        // Both corners are inclusive. x2 = 32 also checks tile 2, so a box 32 px wide from x 0
        // should pass x2 = 31 to cover only tiles 0 and 1.
        int minTileX = x1 / 16;
        int minTileY = y1 / 16;
        int maxTileX = x2 / 16;
        int maxTileY = y2 / 16;
        for (int tx = minTileX; tx <= maxTileX; tx++) {
            for (int ty = minTileY; ty <= maxTileY; ty++) {
                // Tiles outside the map are skipped here, unlike getTileAttr, which reports them
                // as 1.
                if (!isOutOfBounds(tx, ty) && readTileAttr(tx, ty) != 0) {
                    return true;
                }
            }
        }
        return false;
    }


    // =====================================================================
    // 타일/속성 접근 유틸
    // =====================================================================
    // 범위 판정
    // =====================================================================
    private static boolean isOutOfBounds(int tx, int ty) {
        // Bounds are in tiles and use the static map size from the last loadMap.
        return tx < 0 || tx >= mapWidth || ty < 0 || ty >= mapHeight;
    }

    // 맵 밖이면 1 반환
    public static int getTileAttr(int tx, int ty) {
        // Callers that treat any nonzero value as blocked will find everything outside the map
        // blocked.
        return isOutOfBounds(tx, ty) ? 1 : readTileAttr(tx, ty);
    }

    // =====================================================================
    // 4비트 속성 읽기
    //   flat = ty * mapWidth + tx
    //   byte[flat/2] 안에서 짝수 인덱스 → 하위 4비트
    // =====================================================================
    private static int readTileAttr(int tx, int ty) {
        // No bounds check is made here, so callers test isOutOfBounds first.
        int flat = ty * mapWidth + tx;
        boolean takeLow = flat % 2 == 0;
        int packedByte = flat / 2;
        // Attributes are packed two per byte: an even flat index reads the low nibble and an odd
        // one the high nibble. Example: tile (3,1) on a 10-wide map gives flat 13, so it reads
        // byte 6, high nibble. The high nibble is masked after the shift, so it reads 0..15 like
        // the low one.
        return takeLow ? tileAttrs[packedByte] & 0x0f : tileAttrs[packedByte] >> 4 & 0x0f;
    }

    // =====================================================================
    // 타일셋에서 캐시 이미지로 타일 그리기
    // =====================================================================
    private void drawTiles(int startTX, int startTY, int countW, int countH) {

        // Drawing starts at the current wrap offsets. A full refill resets them to 0 beforehand,
        // and the scroll path sets them to the slot being replaced.
        int rowOff = this.cacheOffsetY;
        int tileY = startTY;
        for (int row = 0; row < countH; row++) {
            int colOff = this.cacheOffsetX;
            int tileX = startTX;
            for (int col = 0; col < countW; col++) {
                // The bounds test comes first, so tileData is indexed only for tiles inside the
                // map. Tiles outside the map and tiles with value 255 become black.
                if (isOutOfBounds(tileX, tileY) || (tileData[tileY * mapWidth + tileX] & 0xff) == 255) {
                    // 맵 밖 또는 빈 타일 ⇒ 검정
                    fillTileBlack(cacheGraphics, colOff, rowOff);
                } else {
                    // 1바이트 값에서 변환/인덱스 분리 후 타일셋의 16×16 영역을 그림
                    int packed = tileData[tileY * mapWidth + tileX] & 0xff;
                    // For example, byte 0x85 (133) splits into transform 2 and index 5, which with
                    // 8 tiles per row is read from (40, 0) in the tileset.
                    int transform = packed >> 6 & 3;          // 상위 2비트: 변환
                    int tileIdx = packed & 0x3f;                   // 하위 6비트: 타일 index
                    int sx = tileIdx % tilesPerRow * 16;
                    int sy = tileIdx / tilesPerRow * 16;
                    SpriteDraw.drawRegion(
                            cacheGraphics,
                            tileset,
                            sx,
                            sy,
                            16, 16,
                            transform,                  // 0~3 변환 코드
                            colOff,
                            rowOff);
                }
                // Columns wrap around the cache edge, so a strip that crosses it continues from x
                // 0.
                colOff = (colOff + 16) % cacheWidth;     // 셀 순환
                tileX++;
            }
            // Rows wrap around the bottom edge of the cache in the same way.
            rowOff = (rowOff + 16) % cacheHeight; // 행 순환
            tileY++;
        }
        // Visibility is recomputed after every refill, including a single row or column, so it
        // follows the camera one tile at a time. It does not change while the camera moves within
        // a tile.
        updateObjectVisibility();
    }

    // =====================================================================
    // 단일 타일 검정 채움
    // =====================================================================
    private static void fillTileBlack(Graphics g, int x, int y) {
        // Uses the black colour set when the cache was created and leaves the clip on this tile.
        g.setClip(x, y, 16, 16);
        g.fillRect(x, y, 16, 16);
    }
}
