precision mediump float;
uniform sampler2D u_texture_rgba;
varying vec2 v_texture_coordinate;

void main() {
    // The texture holds A,R,G,B bytes uploaded as R,G,B,A.
    vec4 argb = texture2D(u_texture_rgba, v_texture_coordinate);
    gl_FragColor = vec4(argb.g, argb.b, argb.a, argb.r);
}
