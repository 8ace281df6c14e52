precision mediump float;
uniform sampler2D u_texture_rgba;
uniform float uImageWidth;
uniform float uImageHeight;
uniform float _u_time;
varying vec2 v_texture_coordinate;

//[effect_main_body]

void main() {
    effect_main();
}
