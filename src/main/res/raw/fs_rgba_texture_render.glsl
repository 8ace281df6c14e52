precision mediump float;
uniform sampler2D u_texture_rgba;
varying vec2 v_texture_coordinate;

void main() {
    gl_FragColor = texture2D(u_texture_rgba, v_texture_coordinate);
}
