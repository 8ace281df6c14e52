uniform mat4 u_matrix;
attribute vec4 a_vertex;
attribute vec2 a_texture_coordinate;
varying vec2 v_texture_coordinate;

void main() {
    gl_Position = u_matrix * a_vertex;
    v_texture_coordinate = a_texture_coordinate;
}
